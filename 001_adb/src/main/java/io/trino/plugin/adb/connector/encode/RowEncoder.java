/*
 * Appends block values column by column, then yields the encoded row bytes.
 */
package io.trino.plugin.adb.connector.encode;

import io.trino.spi.block.Block;

public interface RowEncoder
{
    void appendColumnValue(Block block, int position);

    byte[] toByteArray();

    DataFormat getFormat();
}
