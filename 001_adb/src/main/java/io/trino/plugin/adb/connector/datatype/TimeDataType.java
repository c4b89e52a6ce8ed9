/*
 * Time column whose name carries the precision; the precision is kept as a plain int.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.TIME;
import static java.lang.String.format;

public class TimeDataType
        implements ColumnDataType
{
    private final String name;
    private final int precision;

    public TimeDataType(int precision)
    {
        // Precision 3 gives time(3).
        this.name = format("time(%d)", precision);
        this.precision = precision;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ConnectorDataType getType()
    {
        return TIME;
    }

    public int getPrecision()
    {
        return precision;
    }
}
