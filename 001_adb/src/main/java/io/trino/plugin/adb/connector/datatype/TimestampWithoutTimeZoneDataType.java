/*
 * Describes a timestamp-without-time-zone column by pairing a Trino TimestampType with a name
 * built from its precision, and reports the TIMESTAMP_WITHOUT_TIME_ZONE category.
 */
package io.trino.plugin.adb.connector.datatype;

import io.trino.spi.type.TimestampType;

/**
 * @description Timestamp without timezone data type
 */
public class TimestampWithoutTimeZoneDataType
        implements ColumnDataType {
    /**
     * name of the data type
     */
    private final String name;
    /**
     * type of the data type
     */
    private final TimestampType timestampType;

    public TimestampWithoutTimeZoneDataType(TimestampType timestampType) {
        // The name carries the precision, so a precision-3 type yields "timestamp(3)".
        this.name = String.format("timestamp(%d)", timestampType.getPrecision());
        this.timestampType = timestampType;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ConnectorDataType getType() {
        return ConnectorDataType.TIMESTAMP_WITHOUT_TIME_ZONE;
    }

    public TimestampType getTimestampType() {
        return this.timestampType;
    }
}
