/*
 * Holds connector-wide defaults for the storage options of newly created tables, each bound by
 * airlift from an adb.create-table.* property. Every field is boxed and stays null when its
 * property is not set. AdbTableProperties passes each value on as the default of the matching
 * table property, so null there means that property has no default. Setters return this so calls
 * can be chained.
 */
package io.trino.plugin.adb.connector.table;

import io.airlift.configuration.Config;

public class AdbCreateTableStorageConfig
{
	private Boolean appendOptimized;
	private Integer blockSize;
	private AdbTableStorageOrientation orientation;
	private Boolean checksum;
	private AdbTableStorageCompressType compressType;
	private Integer compressLevel;
	private Integer fillFactor;

	public Boolean getAppendOptimized()
	{
		return appendOptimized;
	}

	/**
	 * Airlift calls this setter only when the property is present, converting the configured text
	 * to a Boolean first.
	 */
	@Config("adb.create-table.appendoptimized")
	public AdbCreateTableStorageConfig setAppendOptimized(Boolean appendOptimized)
	{
		this.appendOptimized = appendOptimized;

		return this;
	}

	public Integer getBlockSize()
	{
		return blockSize;
	}

	@Config("adb.create-table.blocksize")
	public AdbCreateTableStorageConfig setBlockSize(Integer blockSize)
	{
		this.blockSize = blockSize;

		return this;
	}

	public AdbTableStorageOrientation getOrientation()
	{
		return orientation;
	}

	@Config("adb.create-table.orientation")
	public AdbCreateTableStorageConfig setOrientation(AdbTableStorageOrientation orientation)
	{
		this.orientation = orientation;

		return this;
	}

	public Boolean getChecksum()
	{
		return checksum;
	}

	@Config("adb.create-table.checksum")
	public AdbCreateTableStorageConfig setChecksum(Boolean checksum)
	{
		this.checksum = checksum;

		return this;
	}

	public AdbTableStorageCompressType getCompressType()
	{
		return compressType;
	}

	/**
	 * Airlift converts the configured text to an AdbTableStorageCompressType constant before
	 * calling this.
	 */
	@Config("adb.create-table.compresstype")
	public AdbCreateTableStorageConfig setCompressType(AdbTableStorageCompressType compressType)
	{
		this.compressType = compressType;

		return this;
	}

	public Integer getCompressLevel()
	{
		return compressLevel;
	}

	@Config("adb.create-table.compresslevel")
	public AdbCreateTableStorageConfig setCompressLevel(Integer compressLevel)
	{
		this.compressLevel = compressLevel;

		return this;
	}

	public Integer getFillFactor()
	{
		return fillFactor;
	}

	@Config("adb.create-table.fillfactor")
	public AdbCreateTableStorageConfig setFillFactor(Integer fillFactor)
	{
		this.fillFactor = fillFactor;

		return this;
	}
}
