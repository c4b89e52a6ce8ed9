/*
 * Compression types allowed for the compresstype table property.
 */
package io.trino.plugin.adb.connector.table;

public enum AdbTableStorageCompressType
{
	ZLIB,
	ZSTD,
	RLE_TYPE,
	NONE
}
