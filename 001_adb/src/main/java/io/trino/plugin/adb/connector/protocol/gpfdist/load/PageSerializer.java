package io.trino.plugin.adb.connector.protocol.gpfdist.load;

import io.trino.spi.Page;

/**
 * Turns one page into the bytes and row count of a single data packet.
 */
public interface PageSerializer
{
    /**
     * Serializes a Trino data page into a format suitable for Greenplum transfer.
     *
     * @param page Trino data page to be serialized
     * @return Serialization result containing the serialized data and metadata
     */
    PageSerializationResult serialize(Page page);
}
