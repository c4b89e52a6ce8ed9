/*
 * Kinds that getType() can report; decimals and timestamps with time zone each come in a short and
 * a long variant.
 */
package io.trino.plugin.adb.connector.datatype;

public enum ConnectorDataType
{
    BOOLEAN, MONEY, UUID, JSONB,
    BIT, BIGINT, BYTEA, CHAR, VARCHAR,
    DECIMAL_SHORT, DECIMAL_LONG, INTEGER, SMALLINT,
    REAL, DOUBLE_PRECISION,
    DATE, TIME,
    TIMESTAMP_SHORT_WITH_TIME_ZONE, TIMESTAMP_LONG_WITH_TIME_ZONE,
    TIMESTAMP_WITHOUT_TIME_ZONE, ENUM, ARRAY, MAP, UNSUPPORTED
}
