/*
 * Enum column whose name is supplied by the caller and stored as it stands, with the ENUM kind.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.ENUM;

public class EnumDataType
        implements ColumnDataType
{
    private final String name;

    public EnumDataType(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return ENUM;
    }
}
