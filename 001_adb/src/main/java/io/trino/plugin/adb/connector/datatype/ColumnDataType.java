/*
 * Common shape of a column data type: its SQL type name and its ConnectorDataType kind.
 */
package io.trino.plugin.adb.connector.datatype;

public interface ColumnDataType
{
    String getName();

    ConnectorDataType getType();
}
