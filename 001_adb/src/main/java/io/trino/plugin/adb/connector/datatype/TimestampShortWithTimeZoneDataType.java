/*
 * Timestamp with time zone column that reports the TIMESTAMP_SHORT_WITH_TIME_ZONE kind; the base
 * class builds its name and Trino type.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.TIMESTAMP_SHORT_WITH_TIME_ZONE;

public class TimestampShortWithTimeZoneDataType
        extends TimestampWithTimeZoneDataType
{
    public TimestampShortWithTimeZoneDataType(int precision)
    {
        super(precision);
    }

    @Override
    public ConnectorDataType getType()
    {
        return TIMESTAMP_SHORT_WITH_TIME_ZONE;
    }
}
