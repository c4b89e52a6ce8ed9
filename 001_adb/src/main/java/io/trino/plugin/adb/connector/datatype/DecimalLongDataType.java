/*
 * Decimal column that reports the DECIMAL_LONG kind; its name and DecimalType come from the shared
 * base class.
 */
package io.trino.plugin.adb.connector.datatype;

import io.trino.spi.type.DecimalType;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.DECIMAL_LONG;

public class DecimalLongDataType
        extends DecimalDataType
{
    public DecimalLongDataType(DecimalType decimalType)
    {
        super(decimalType);
    }

    @Override
    public ConnectorDataType getType()
    {
        return DECIMAL_LONG;
    }
}
