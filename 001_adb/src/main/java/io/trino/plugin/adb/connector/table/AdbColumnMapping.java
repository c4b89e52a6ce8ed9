package io.trino.plugin.adb.connector.table;

import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.jdbc.ColumnMapping;

/**
 * Pairs a JDBC column mapping with the ColumnDataType of the same column.
 */
public record AdbColumnMapping(ColumnMapping columnMapping, ColumnDataType columnDataType)
{
}
