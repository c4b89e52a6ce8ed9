/*
 * Builds a RowEncoder for a session from the ordered column types of a row.
 */
package io.trino.plugin.adb.connector.encode;

import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.spi.connector.ConnectorSession;

import java.util.List;

public interface RowEncoderFactory
{
    RowEncoder create(ConnectorSession session, List<ColumnDataType> columnDataTypes);
}
