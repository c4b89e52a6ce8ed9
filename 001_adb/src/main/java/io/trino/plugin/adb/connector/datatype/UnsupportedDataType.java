package io.trino.plugin.adb.connector.datatype;

/**
 * @description A data type that is not supported
 */
public class UnsupportedDataType implements ColumnDataType {
    /**
     * Data type name
     */
    private final String name;

    /**
     * The name is kept exactly as given; getType reports UNSUPPORTED whatever the name is.
     */
    public UnsupportedDataType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ConnectorDataType getType() {
        return ConnectorDataType.UNSUPPORTED;
    }
}
