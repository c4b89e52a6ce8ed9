package io.trino.plugin.adb.connector;

import io.trino.spi.block.Block;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.CharType;
import io.trino.spi.type.DecimalType;
import io.trino.spi.type.Decimals;
import io.trino.spi.type.LongTimestamp;
import io.trino.spi.type.LongTimestampWithTimeZone;
import io.trino.spi.type.TimeType;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.TimestampWithTimeZoneType;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarcharType;

import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

import static io.trino.plugin.jdbc.StandardColumnMappings.fromLongTrinoTimestamp;
import static io.trino.plugin.jdbc.StandardColumnMappings.fromTrinoTime;
import static io.trino.plugin.jdbc.StandardColumnMappings.fromTrinoTimestamp;
import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.BooleanType.BOOLEAN;
import static io.trino.spi.type.DateTimeEncoding.unpackMillisUtc;
import static io.trino.spi.type.DateType.DATE;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;
import static io.trino.spi.type.RealType.REAL;
import static io.trino.spi.type.SmallintType.SMALLINT;
import static io.trino.spi.type.StandardTypes.JSON;
import static io.trino.spi.type.Timestamps.PICOSECONDS_PER_NANOSECOND;
import static io.trino.spi.type.TinyintType.TINYINT;
import static io.trino.spi.type.UuidType.UUID;
import static io.trino.spi.type.UuidType.trinoUuidToJavaUuid;
import static io.trino.spi.type.VarbinaryType.VARBINARY;

/**
 * Text formats of the remote database's date and time output, and conversion of Trino arrays to
 * the Java objects the JDBC driver and the CSV encoder take.
 */
public final class TypeUtil
{
    /**
     * ISO dates, as the database prints them with DateStyle ISO: 2024-01-31.
     */
    public static final DateTimeFormatter DATE_TYPE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Timestamps as the database prints them: 2024-01-31 10:15:30, an optional fraction of up to
     * nine digits, and for timestamptz an offset such as +03, +05:30 or +05:30:15.
     */
    public static final DateTimeFormatter TIMESTAMP_TYPE_FORMATTER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .appendLiteral(' ')
            .append(DateTimeFormatter.ISO_LOCAL_TIME)
            .optionalStart()
            .appendOffset("+HH:mm:ss", "+00")
            .optionalEnd()
            .toFormatter();

    private TypeUtil() {}

    /**
     * Returns one entry per position of the given block of arrays: null for a null array,
     * otherwise the array's elements as JDBC objects (nested arrays as nested Object[]).
     */
    public static Object[] getJdbcObjectArray(ConnectorSession session, ArrayType arrayType, Block block)
            throws SQLException
    {
        Object[] result = new Object[block.getPositionCount()];
        for (int position = 0; position < block.getPositionCount(); position++) {
            result[position] = getJdbcObject(arrayType, block, position);
        }
        return result;
    }

    private static Object getJdbcObject(Type type, Block block, int position)
            throws SQLException
    {
        if (block.isNull(position)) {
            return null;
        }
        if (type instanceof ArrayType arrayType) {
            Block elements = arrayType.getObject(block, position);
            Object[] values = new Object[elements.getPositionCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = getJdbcObject(arrayType.getElementType(), elements, i);
            }
            return values;
        }
        if (type == BOOLEAN) {
            return BOOLEAN.getBoolean(block, position);
        }
        if (type == BIGINT) {
            return BIGINT.getLong(block, position);
        }
        if (type == INTEGER) {
            return INTEGER.getInt(block, position);
        }
        if (type == SMALLINT) {
            return SMALLINT.getShort(block, position);
        }
        if (type == TINYINT) {
            return (short) TINYINT.getByte(block, position);
        }
        if (type == REAL) {
            return REAL.getFloat(block, position);
        }
        if (type == DOUBLE) {
            return DOUBLE.getDouble(block, position);
        }
        if (type instanceof DecimalType decimalType) {
            return Decimals.readBigDecimal(decimalType, block, position);
        }
        if (type instanceof VarcharType || type instanceof CharType || type.getBaseName().equals(JSON)) {
            return type.getSlice(block, position).toStringUtf8();
        }
        if (type == VARBINARY) {
            return VARBINARY.getSlice(block, position).getBytes();
        }
        if (type == DATE) {
            return LocalDate.ofEpochDay(DATE.getLong(block, position));
        }
        if (type instanceof TimeType timeType) {
            return fromTrinoTime(timeType.getLong(block, position));
        }
        if (type instanceof TimestampType timestampType) {
            if (timestampType.isShort()) {
                return fromTrinoTimestamp(timestampType.getLong(block, position));
            }
            return fromLongTrinoTimestamp((LongTimestamp) timestampType.getObject(block, position), timestampType.getPrecision());
        }
        if (type instanceof TimestampWithTimeZoneType timestampType) {
            if (timestampType.isShort()) {
                return OffsetDateTime.ofInstant(Instant.ofEpochMilli(unpackMillisUtc(timestampType.getLong(block, position))), ZoneOffset.UTC);
            }
            LongTimestampWithTimeZone value = (LongTimestampWithTimeZone) timestampType.getObject(block, position);
            Instant instant = Instant.ofEpochMilli(value.getEpochMillis()).plusNanos(value.getPicosOfMilli() / PICOSECONDS_PER_NANOSECOND);
            return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
        }
        if (type == UUID) {
            return trinoUuidToJavaUuid(UUID.getSlice(block, position));
        }
        throw new SQLException("Unsupported array element type: " + type);
    }
}
