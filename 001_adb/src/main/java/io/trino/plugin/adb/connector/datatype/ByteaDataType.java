/*
 * Column data type with the fixed name bytea and the BYTEA kind; it holds no Trino type, only the
 * name and kind.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.BYTEA;

public class ByteaDataType
        implements ColumnDataType
{
    private final String name;

    public ByteaDataType()
    {
        this.name = "bytea";
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return BYTEA;
    }
}
