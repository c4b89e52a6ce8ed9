/*
 * Describes a UUID column whose name is always "uuid" and whose category is
 * ConnectorDataType.UUID.
 */
package io.trino.plugin.adb.connector.datatype;

/**
 * @description UUID data type
 */
public class UuidDataType implements ColumnDataType {
    /**
     * Data type name
     */
    private final String name;

    public UuidDataType() {
        this.name = "uuid";
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ConnectorDataType getType() {
        return ConnectorDataType.UUID;
    }
}
