/*
 * Decimal column that reports the DECIMAL_SHORT kind; its name and DecimalType come from the
 * shared base class.
 */
package io.trino.plugin.adb.connector.datatype;

import io.trino.spi.type.DecimalType;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.DECIMAL_SHORT;

public class DecimalShortDataType
        extends DecimalDataType
{
    public DecimalShortDataType(DecimalType decimalType)
    {
        super(decimalType);
    }

    @Override
    public ConnectorDataType getType()
    {
        return DECIMAL_SHORT;
    }
}
