package io.trino.plugin.adb.connector.cursor.model;

/**
 * Metadata of a table column.
 *
 * @param columnName name of the column
 * @param pgTypeName pgType name of the column
 * @param oid pgType oid of the column
 * @param typeArrayOid pgType array oid
 */
public record TableColumnDataTypeInfo(String columnName, String pgTypeName, int oid, int typeArrayOid) {}
