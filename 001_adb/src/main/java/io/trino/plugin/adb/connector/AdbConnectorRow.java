/*
 * An immutable row that pairs decoded column values with an estimated size; the ConnectorRow
 * getters return both unchanged.
 */
package io.trino.plugin.adb.connector;

import io.trino.plugin.adb.connector.decode.ColumnValue;
import io.trino.plugin.adb.connector.protocol.gpfdist.ConnectorRow;

import java.util.List;

public record AdbConnectorRow(long estimatedSize,
                              List<ColumnValue> columnValues)
        implements ConnectorRow
{
    @Override
    public List<ColumnValue> getColumnValues()
    {
        return columnValues;
    }

    @Override
    public long getEstimatedSize()
    {
        return estimatedSize;
    }
}
