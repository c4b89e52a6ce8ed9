/*
 * Column data type with the DOUBLE_PRECISION kind; its fixed name is the two-word double
 * precision, with a space.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.DOUBLE_PRECISION;

public class DoubleDataType
        implements ColumnDataType
{
    private final String name;

    public DoubleDataType()
    {
        this.name = "double precision";
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return DOUBLE_PRECISION;
    }
}
