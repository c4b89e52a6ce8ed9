/*
 * Column data type with the fixed name integer and the INTEGER kind; it holds no Trino type, only
 * the name and kind.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.INTEGER;

public class IntegerDataType
        implements ColumnDataType
{
    private final String name;

    public IntegerDataType()
    {
        this.name = "integer";
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return INTEGER;
    }
}
