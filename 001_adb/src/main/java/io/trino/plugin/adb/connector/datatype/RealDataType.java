/*
 * Column data type with the fixed name real and the REAL kind; it holds no Trino type, only the
 * name and kind.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.REAL;

public class RealDataType
        implements ColumnDataType
{
    private final String name;

    public RealDataType()
    {
        this.name = "real";
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return REAL;
    }
}
