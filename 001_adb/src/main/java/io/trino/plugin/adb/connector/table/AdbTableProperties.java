/*
 * Declares the table properties accepted when creating an ADB table, and offers static readers
 * that pull each one back out of a property map. Distribution is given either as a fixed policy
 * (distributed) or as a column list (distributed_by). The storage options take their defaults from
 * AdbCreateTableStorageConfig, so an unset config entry means the property has no default. The
 * readers return an empty Optional for an absent or null entry, and they also read maps built from
 * an existing table, as SplitSourceManagerImpl does for distributed_by.
 */
package io.trino.plugin.adb.connector.table;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.trino.plugin.jdbc.TablePropertiesProvider;
import io.trino.spi.session.PropertyMetadata;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.VarcharType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AdbTableProperties
        implements TablePropertiesProvider
{
	/**
	 * These names are the keys both of user-supplied properties and of the maps the static readers
	 * below accept.
	 */
	public static final String DISTRIBUTED_PROPERTY = "distributed";
	public static final String DISTRIBUTED_BY_PROPERTY = "distributed_by";
	public static final String APPEND_OPTIMIZED_PROPERTY = "appendoptimized";
	public static final String BLOCK_SIZE_PROPERTY = "blocksize";
	public static final String ORIENTATION_PROPERTY = "orientation";
	public static final String CHECKSUM_PROPERTY = "checksum";
	public static final String COMPRESS_TYPE_PROPERTY = "compresstype";
	public static final String COMPRESS_LEVEL_PROPERTY = "compresslevel";
	public static final String FILL_FACTOR_PROPERTY = "fillfactor";

	/**
	 * Built once in the constructor, so config defaults are captured at construction and not
	 * reread later.
	 */
	private final List<PropertyMetadata<?>> tableProperties;

	@Inject
	public AdbTableProperties(AdbCreateTableStorageConfig config)
	{
		ImmutableList.Builder<PropertyMetadata<?>> propertiesBuilder = ImmutableList.builder();

		// No property is hidden, and distributed has no default. distributed_by is declared
		// directly because it is an array of varchar whose value passes through unchanged in both
		// directions and arrives as a List.
		tableProperties = propertiesBuilder
				.add(PropertyMetadata.enumProperty(DISTRIBUTED_PROPERTY,
						"Distribution policy. Valid values: randomly, replicated. For hash distribution use distributed_by property",
						AdbTableDistributed.class,
						null,
						false))
				.add(new PropertyMetadata(
						DISTRIBUTED_BY_PROPERTY,
						"Columns for hash distribution",
						new ArrayType(VarcharType.VARCHAR),
						List.class,
						null,
						false,
						value -> value,
						value -> value))
				.add(PropertyMetadata.booleanProperty(
						APPEND_OPTIMIZED_PROPERTY,
						"Whether table is append-optimized",
						config.getAppendOptimized(),
						false))
				.add(PropertyMetadata.integerProperty(
						BLOCK_SIZE_PROPERTY,
						"Block size for append-optimized tables",
						config.getBlockSize(),
						false))
				.add(PropertyMetadata.enumProperty(
						ORIENTATION_PROPERTY,
						"Table orientation. Valid values: column, row",
						AdbTableStorageOrientation.class,
						config.getOrientation(),
						false))
				.add(PropertyMetadata.booleanProperty(
						CHECKSUM_PROPERTY,
						"Whether table is append-optimized",
						config.getChecksum(),
						false))
				.add(PropertyMetadata.enumProperty(
						COMPRESS_TYPE_PROPERTY,
						"Compression type. Valid values: zlib, zstd, rle_type, none",
						AdbTableStorageCompressType.class,
						config.getCompressType(),
						false))
				.add(PropertyMetadata.integerProperty(
						COMPRESS_LEVEL_PROPERTY,
						"Compression level",
						config.getCompressLevel(),
						false))
				.add(PropertyMetadata.integerProperty(
						FILL_FACTOR_PROPERTY,
						"Fill factor",
						config.getFillFactor(),
						false))
				.build();
	}

	@Override
	public List<PropertyMetadata<?>> getTableProperties()
	{
		return tableProperties;
	}

	/**
	 * A value of another type under this key throws ClassCastException; the other readers behave
	 * the same way for their own types.
	 */
	public static Optional<AdbTableDistributed> getDistributed(Map<String, Object> tableProperties)
	{
		return Optional.ofNullable(tableProperties.get(DISTRIBUTED_PROPERTY))
				.map(AdbTableDistributed.class::cast);
	}

	@SuppressWarnings("unchecked")
	public static Optional<List<String>> getDistributedBy(Map<String, Object> tableProperties)
	{
		// The value is copied into an immutable list, so later changes to the map's list do not
		// show through; ImmutableList.copyOf throws NullPointerException on null elements.
		List<String> value = (List<String>) tableProperties.get(DISTRIBUTED_BY_PROPERTY);
		return value == null ? Optional.empty() : Optional.of(ImmutableList.copyOf(value));
	}

	public static Optional<Boolean> getAppendOptimized(Map<String, Object> tableProperties)
	{
		return Optional.ofNullable(tableProperties.get(APPEND_OPTIMIZED_PROPERTY))
				.map(Boolean.class::cast);
	}

	public static Optional<Integer> getBlockSize(Map<String, Object> tableProperties)
	{
		return Optional.ofNullable(tableProperties.get(BLOCK_SIZE_PROPERTY))
				.map(Integer.class::cast);
	}

	public static Optional<AdbTableStorageOrientation> getOrientation(Map<String, Object> tableProperties)
	{
		return Optional.ofNullable(tableProperties.get(ORIENTATION_PROPERTY))
				.map(AdbTableStorageOrientation.class::cast);
	}

	public static Optional<Boolean> getChecksum(Map<String, Object> tableProperties)
	{
		return Optional.ofNullable(tableProperties.get(CHECKSUM_PROPERTY))
				.map(Boolean.class::cast);
	}

	public static Optional<AdbTableStorageCompressType> getCompressType(Map<String, Object> tableProperties)
	{
		return Optional.ofNullable(tableProperties.get(COMPRESS_TYPE_PROPERTY))
				.map(AdbTableStorageCompressType.class::cast);
	}

	public static Optional<Integer> getCompressLevel(Map<String, Object> tableProperties)
	{
		return Optional.ofNullable(tableProperties.get(COMPRESS_LEVEL_PROPERTY))
				.map(Integer.class::cast);
	}

	public static Optional<Integer> getFillFactor(Map<String, Object> tableProperties)
	{
		return Optional.ofNullable(tableProperties.get(FILL_FACTOR_PROPERTY))
				.map(Integer.class::cast);
	}
}
