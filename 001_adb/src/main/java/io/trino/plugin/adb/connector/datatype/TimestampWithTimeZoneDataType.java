/*
 * Shared base for timestamp with time zone columns. From one precision it derives both the name
 * and the Trino type, and subclasses only pick the short or long kind.
 */
package io.trino.plugin.adb.connector.datatype;

import io.trino.spi.type.TimestampWithTimeZoneType;
import io.trino.spi.type.Type;

import static java.lang.String.format;

public abstract class TimestampWithTimeZoneDataType
        implements ColumnDataType
{
    private final String name;
    private final Type trinoType;
    private final int precision;

    public TimestampWithTimeZoneDataType(int precision)
    {
        // Precision 6 gives the name timestamptz(6) and a Trino timestamp with time zone of
        // precision 6.
        this.name = format("timestamptz(%d)", precision);
        this.trinoType = TimestampWithTimeZoneType.createTimestampWithTimeZoneType(precision);
        this.precision = precision;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public Type getTrinoType()
    {
        return trinoType;
    }

    public int getPrecision()
    {
        return precision;
    }
}
