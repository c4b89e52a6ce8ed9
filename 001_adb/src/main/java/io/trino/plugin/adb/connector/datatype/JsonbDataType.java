/*
 * Column data type with the fixed name jsonb and the JSONB kind; it holds no Trino type, only the
 * name and kind.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.JSONB;

public class JsonbDataType
        implements ColumnDataType
{
    private final String name;

    public JsonbDataType()
    {
        this.name = "jsonb";
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return JSONB;
    }
}
