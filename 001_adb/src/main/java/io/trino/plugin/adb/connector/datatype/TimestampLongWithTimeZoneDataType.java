/*
 * Timestamp with time zone column that reports the TIMESTAMP_LONG_WITH_TIME_ZONE kind; the base
 * class builds its name and Trino type.
 */
package io.trino.plugin.adb.connector.datatype;

import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.TIMESTAMP_LONG_WITH_TIME_ZONE;

public class TimestampLongWithTimeZoneDataType
        extends TimestampWithTimeZoneDataType
{
    public TimestampLongWithTimeZoneDataType(int precision)
    {
        super(precision);
    }

    @Override
    public ConnectorDataType getType()
    {
        return TIMESTAMP_LONG_WITH_TIME_ZONE;
    }
}
