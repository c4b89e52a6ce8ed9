/*
 * Gives a row's column values and its estimated size, redeclaring the size method inherited from
 * WithEstimatedSize.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist;

import io.trino.plugin.adb.connector.decode.ColumnValue;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.WithEstimatedSize;

import java.util.List;

/**
 * Input/output data row
 */
public interface ConnectorRow
        extends WithEstimatedSize
{
    List<ColumnValue> getColumnValues();

    @Override
    long getEstimatedSize();
}
