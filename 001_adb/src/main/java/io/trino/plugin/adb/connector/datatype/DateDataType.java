/*
 * Column data type with the fixed name date and the DATE kind; it holds no Trino type, only the
 * name and kind.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.DATE;

public class DateDataType
        implements ColumnDataType
{
    private final String name;

    public DateDataType()
    {
        this.name = "date";
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return DATE;
    }
}
