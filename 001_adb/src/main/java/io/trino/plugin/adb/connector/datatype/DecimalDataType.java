/*
 * Shared base for decimal column types that builds the name and keeps the Trino DecimalType;
 * subclasses only choose the kind.
 */
package io.trino.plugin.adb.connector.datatype;

import io.trino.spi.type.DecimalType;

import static java.lang.String.format;

public abstract class DecimalDataType
        implements ColumnDataType
{
    private final String name;
    private final DecimalType decimalType;

    public DecimalDataType(DecimalType decimalType)
    {
        // Precision 10 and scale 2 give decimal(10,2).
        this.name = format("decimal(%d,%d)", decimalType.getPrecision(), decimalType.getScale());
        this.decimalType = decimalType;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public DecimalType getDecimalType()
    {
        return decimalType;
    }
}
