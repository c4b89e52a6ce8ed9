/*
 * Money column exposed to Trino as an unbounded varchar. The constructor creates that varchar type
 * for each instance, and getVarcharType returns it.
 */
package io.trino.plugin.adb.connector.datatype;

import io.trino.spi.type.VarcharType;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.MONEY;

public class MoneyDataType
        implements ColumnDataType
{
    private final String name;
    private final VarcharType varcharType;

    public MoneyDataType()
    {
        this.name = "money";
        this.varcharType = VarcharType.createUnboundedVarcharType();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return MONEY;
    }

    public VarcharType getVarcharType()
    {
        return varcharType;
    }
}
