/*
 * Column data type with the fixed name boolean and the BOOLEAN kind; it holds no Trino type, only
 * the name and kind.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.BOOLEAN;

public class BooleanDataType
        implements ColumnDataType
{
    private final String name;

    public BooleanDataType()
    {
        this.name = "boolean";
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return BOOLEAN;
    }
}
