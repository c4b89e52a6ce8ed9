package io.trino.plugin.adb.connector.protocol.gpfdist.load;

/**
 * Represents the result of serializing a Trino data page into a format suitable for Greenplum transfer.
 * <p>
 * Contains both the serialized byte representation of the data page and metadata about the content,
 * such as row count. This structure is used to pass serialized data between serialization operations
 * and data transfer operations in the gpfdist protocol.
 * </p>
 *
 * @param data     Byte array containing the serialized representation of the data page
 * @param rowCount Number of rows contained in the serialized data page
 */
public record PageSerializationResult(byte[] data, long rowCount)
{
}
