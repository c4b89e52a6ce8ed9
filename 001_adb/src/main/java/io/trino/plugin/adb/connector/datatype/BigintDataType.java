/*
 * Column data type with the fixed name bigint and the BIGINT kind; unlike some other types it
 * holds no Trino type.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.BIGINT;

public class BigintDataType
        implements ColumnDataType
{
    private final String name;

    public BigintDataType()
    {
        this.name = "bigint";
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return BIGINT;
    }
}
