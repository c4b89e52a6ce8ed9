/*
 * Turns the values of one Trino row into calls on format-specific append hooks, one column at a
 * time. The constructor builds a dispatch table from each ConnectorDataType to a lambda. Each
 * lambda reads the value at a block position, converts it to a Java value and calls the matching
 * protected append method. Every base hook throws UnsupportedOperationException, so a subclass
 * overrides only the hooks its format supports. State shared across calls is the column cursor:
 * appendColumnValue must be called in the order of columnDataTypes, and a subclass calls
 * resetColumnIndex before the next row starts.
 */
package io.trino.plugin.adb.connector.encode;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Shorts;

import io.trino.plugin.adb.connector.TypeUtil;
import io.trino.plugin.adb.connector.datatype.ArrayDataType;
import io.trino.plugin.adb.connector.datatype.CharDataType;
import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.adb.connector.datatype.ConnectorDataType;
import io.trino.plugin.adb.connector.datatype.DecimalLongDataType;
import io.trino.plugin.adb.connector.datatype.DecimalShortDataType;
import io.trino.plugin.adb.connector.datatype.MapDataType;
import io.trino.plugin.adb.connector.datatype.MoneyDataType;
import io.trino.plugin.adb.connector.datatype.SmallintDataType;
import io.trino.plugin.adb.connector.datatype.TimeDataType;
import io.trino.plugin.adb.connector.datatype.TimestampLongWithTimeZoneDataType;
import io.trino.plugin.adb.connector.datatype.TimestampShortWithTimeZoneDataType;
import io.trino.plugin.adb.connector.datatype.TimestampWithoutTimeZoneDataType;
import io.trino.plugin.adb.connector.datatype.VarcharDataType;
import io.trino.plugin.jdbc.StandardColumnMappings;
import io.trino.spi.block.Block;
import io.trino.spi.block.SqlMap;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.BooleanType;
import io.trino.spi.type.DateTimeEncoding;
import io.trino.spi.type.DateType;
import io.trino.spi.type.DecimalType;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.Int128;
import io.trino.spi.type.IntegerType;
import io.trino.spi.type.LongTimestamp;
import io.trino.spi.type.LongTimestampWithTimeZone;
import io.trino.spi.type.RealType;
import io.trino.spi.type.TimeType;
import io.trino.spi.type.TimeZoneKey;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.Timestamps;
import io.trino.spi.type.Type;
import io.trino.spi.type.UuidType;
import io.trino.spi.type.VarbinaryType;
import io.trino.spi.type.VarcharType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

public abstract class AbstractRowEncoder
        implements RowEncoder
{
    /**
     * The first %s is the Java type name the hook received and the second is the name of the
     * column being encoded.
     */
    private static final String UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE = "Unsupported type '%s' for column '%s'";
    /**
     * 86,400 seconds times 10^12 picoseconds. encodeTime compares against it to catch a time that
     * rounds up to a whole day.
     */
    private static final long PICO_SECONDS_PER_DAY = 86_400_000_000_000_000L;

    /**
     * Indexed by currentColumnIndex, so its order must match the order in which values are
     * appended for a row.
     */
    protected final List<ColumnDataType> columnDataTypes;
    protected final ConnectorSession session;
    /**
     * Dispatch table keyed by column type. A type with no entry is rejected in appendColumnValue,
     * but only when the value is not null.
     */
    private final Map<ConnectorDataType, BiConsumer<AbstractRowEncoder, EncoderMetadata>> encoders;
    /**
     * Zero-based index of the next column to encode. It advances once per appended value and
     * returns to zero only through resetColumnIndex.
     */
    protected int currentColumnIndex;

    protected AbstractRowEncoder(ConnectorSession session, List<ColumnDataType> columnDataTypes)
    {
        // Fails fast on a null list. ImmutableList.copyOf also rejects null elements, so later
        // callers cannot alter the column layout.
        Objects.requireNonNull(columnDataTypes, "columnDataTypes is null");
        this.session = session;
        this.columnDataTypes = ImmutableList.copyOf(columnDataTypes);
        this.currentColumnIndex = 0;
        // Map.ofEntries gives an immutable table and throws if a key appears twice. In it, MONEY,
        // JSONB and ENUM travel as text, and BIT becomes the string "1" or "0". REAL is stored as
        // float bits in a long, which toIntExact narrows before intBitsToFloat. DATE is a day
        // count from the epoch, so 0 becomes 1970-01-01. The ARRAY entry captures the
        // constructor's session argument, and MAP is bound to this instance because encodeMap is
        // not static.
        this.encoders = Map.ofEntries(
                Map.entry(ConnectorDataType.BOOLEAN, (encoder, pageBlock) -> encoder.appendBoolean(BooleanType.BOOLEAN.getBoolean(pageBlock.block(), pageBlock.position()))),
                Map.entry(ConnectorDataType.MONEY, (encoder, pageBlock) -> encoder.appendString(((MoneyDataType) pageBlock.columnDataType()).getVarcharType().getSlice(pageBlock.block(), pageBlock.position()).toStringUtf8())),
                Map.entry(ConnectorDataType.UUID, (encoder, pageBlock) -> encoder.appendString(UuidType.trinoUuidToJavaUuid(UuidType.UUID.getSlice(pageBlock.block(), pageBlock.position())).toString())),
                Map.entry(ConnectorDataType.JSONB, (encoder, pageBlock) -> encoder.appendString(VarcharType.VARCHAR.getSlice(pageBlock.block(), pageBlock.position()).toStringUtf8())),
                Map.entry(ConnectorDataType.ENUM, (encoder, pageBlock) -> encoder.appendString(VarcharType.VARCHAR.getSlice(pageBlock.block(), pageBlock.position()).toStringUtf8())),
                Map.entry(ConnectorDataType.BIT, (encoder, pageBlock) -> encoder.appendString(BooleanType.BOOLEAN.getBoolean(pageBlock.block(), pageBlock.position()) ? "1" : "0")),
                Map.entry(ConnectorDataType.BIGINT, (encoder, pageBlock) -> encoder.appendLong(BigintType.BIGINT.getLong(pageBlock.block(), pageBlock.position()))),
                Map.entry(ConnectorDataType.BYTEA, (encoder, pageBlock) -> encoder.appendBytes(VarbinaryType.VARBINARY.getSlice(pageBlock.block(), pageBlock.position()).getBytes())),
                Map.entry(ConnectorDataType.CHAR, (encoder, pageBlock) -> encoder.appendString(((CharDataType) pageBlock.columnDataType()).getCharType().getSlice(pageBlock.block(), pageBlock.position()).toStringUtf8())),
                Map.entry(ConnectorDataType.VARCHAR, (encoder, pageBlock) -> encoder.appendString(((VarcharDataType) pageBlock.columnDataType()).getVarcharType().getSlice(pageBlock.block(), pageBlock.position()).toStringUtf8())),
                Map.entry(ConnectorDataType.DECIMAL_SHORT, AbstractRowEncoder::encodeDecimalShort),
                Map.entry(ConnectorDataType.DECIMAL_LONG, AbstractRowEncoder::encodeDecimalLong),
                Map.entry(ConnectorDataType.INTEGER, (encoder, pageBlock) -> encoder.appendInt(IntegerType.INTEGER.getInt(pageBlock.block(), pageBlock.position()))),
                Map.entry(ConnectorDataType.SMALLINT, AbstractRowEncoder::encodeSmallint),
                Map.entry(ConnectorDataType.REAL, (encoder, pageBlock) -> encoder.appendFloat(Float.intBitsToFloat(Math.toIntExact(RealType.REAL.getLong(pageBlock.block(), pageBlock.position()))))),
                Map.entry(ConnectorDataType.DOUBLE_PRECISION, (encoder, pageBlock) -> encoder.appendDouble(DoubleType.DOUBLE.getDouble(pageBlock.block(), pageBlock.position()))),
                Map.entry(ConnectorDataType.DATE, (encoder, pageBlock) -> encoder.appendDate(LocalDate.ofEpochDay(DateType.DATE.getLong(pageBlock.block(), pageBlock.position())))),
                Map.entry(ConnectorDataType.TIME, AbstractRowEncoder::encodeTime),
                Map.entry(ConnectorDataType.TIMESTAMP_SHORT_WITH_TIME_ZONE, AbstractRowEncoder::encodeTimestampShortWithTimeZone),
                Map.entry(ConnectorDataType.TIMESTAMP_LONG_WITH_TIME_ZONE, AbstractRowEncoder::encodeTimestampLongWithTimeZone),
                Map.entry(ConnectorDataType.TIMESTAMP_WITHOUT_TIME_ZONE, AbstractRowEncoder::encodeTimestampWithoutTimeZone),
                Map.entry(ConnectorDataType.ARRAY, (encoder, metadata) -> encodeArray(session, encoder, metadata)),
                Map.entry(ConnectorDataType.MAP, this::encodeMap));
    }

    @Override
    public void appendColumnValue(Block block, int position)
    {
        // Throws IllegalArgumentException once a row gets more values than there are columns,
        // which happens when resetColumnIndex was not called between rows.
        Preconditions.checkArgument(this.currentColumnIndex < this.columnDataTypes.size(), String.format("currentColumnIndex '%d' is greater than number of columns '%d'", this.currentColumnIndex, this.columnDataTypes.size()));
        ColumnDataType columnDataType = this.columnDataTypes.get(this.currentColumnIndex);
        ConnectorDataType type = columnDataType.getType();
        // A null takes this branch before any lookup, so a null in a column with no encoder
        // reaches appendNullValue instead of the unsupported-type check.
        if (block.isNull(position)) {
            appendNullValue();
        }
        else {
            BiConsumer<AbstractRowEncoder, EncoderMetadata> func = this.encoders.get(type);
            Preconditions.checkArgument(func != null, "Encoder for column type '%s' is not supported", type);
            // A new metadata record is built for each value, pairing the column's type details
            // with the block and position.
            func.accept(this, new EncoderMetadata(columnDataType, block, position));
        }
        // Reached on both branches, so nulls use up a column slot too. If an encoder throws, the
        // index stays on the failing column.
        this.currentColumnIndex++;
    }

    /**
     * The packed long holds UTC millis plus a zone key. unpackMillisUtc keeps only the millis, so
     * the original zone is dropped and the instant is always rendered in UTC. Packed millis of 0
     * give 1970-01-01T00:00Z.
     */
    private static void encodeTimestampShortWithTimeZone(AbstractRowEncoder encoder, EncoderMetadata pageBlock)
    {
        TimestampShortWithTimeZoneDataType dataType = (TimestampShortWithTimeZoneDataType) pageBlock.columnDataType();
        long dateTimeWithTimeZone = dataType.getTrinoType().getLong(pageBlock.block(), pageBlock.position());
        long millis = DateTimeEncoding.unpackMillisUtc(dateTimeWithTimeZone);
        Instant instant = Instant.ofEpochMilli(millis);
        encoder.appendDateTimeWithTimeZone(OffsetDateTime.ofInstant(instant, TimeZoneKey.UTC_KEY.getZoneId()));
    }

    /**
     * Splits the epoch millis into seconds and nanos. floorDiv and floorMod keep negative values
     * right: -1 ms gives second -1 with 999,000,000 nanos, which is 1969-12-31T23:59:59.999Z.
     * Picoseconds of the milli are cut down to whole nanoseconds, so 123,456 picos add 123 nanos.
     */
    private static void encodeTimestampLongWithTimeZone(AbstractRowEncoder encoder, EncoderMetadata pageBlock)
    {
        TimestampLongWithTimeZoneDataType dataType = (TimestampLongWithTimeZoneDataType) pageBlock.columnDataType();
        LongTimestampWithTimeZone value = (LongTimestampWithTimeZone) dataType.getTrinoType().getObject(pageBlock.block(), pageBlock.position());
        long epochSeconds = Math.floorDiv(value.getEpochMillis(), Timestamps.MILLISECONDS_PER_SECOND);
        long nanosOfSecond = Math.floorMod(value.getEpochMillis(), Timestamps.MILLISECONDS_PER_SECOND) * Timestamps.NANOSECONDS_PER_MILLISECOND + (value.getPicosOfMilli() / Timestamps.PICOSECONDS_PER_NANOSECOND);
        Instant instant = Instant.ofEpochSecond(epochSeconds, nanosOfSecond);
        encoder.appendDateTimeWithTimeZone(OffsetDateTime.ofInstant(instant, TimeZoneKey.UTC_KEY.getZoneId()));
    }

    private static void encodeTimestampWithoutTimeZone(AbstractRowEncoder encoder, EncoderMetadata pageBlock)
    {
        TimestampWithoutTimeZoneDataType dataType = (TimestampWithoutTimeZoneDataType) pageBlock.columnDataType();
        LocalDateTime localDateTime;
        // Up to TimestampType.MAX_SHORT_PRECISION, the value is a single long of epoch micros.
        // Higher precisions are a LongTimestamp object that carries extra picoseconds.
        if (dataType.getTimestampType().getPrecision() <= TimestampType.MAX_SHORT_PRECISION) {
            long epochMicros = dataType.getTimestampType().getLong(pageBlock.block(), pageBlock.position());
            localDateTime = StandardColumnMappings.fromTrinoTimestamp(epochMicros);
        }
        else {
            LongTimestamp timestamp = (LongTimestamp) dataType.getTimestampType().getObject(pageBlock.block(), pageBlock.position());
            long epochMicros = timestamp.getEpochMicros();
            // Rounds half up to the microsecond, since the result only holds micros. With
            // 1,000,000 picos per micro, 500,000 picos or more add one micro and 499,999 are
            // dropped.
            if (timestamp.getPicosOfMicro() >= Timestamps.PICOSECONDS_PER_MICROSECOND / 2) {
                epochMicros++;
            }
            localDateTime = StandardColumnMappings.fromTrinoTimestamp(epochMicros);
        }
        encoder.appendDateTimeWithoutTimeZone(localDateTime);
    }

    /**
     * A short decimal stores its unscaled value in a long. An unscaled 12345 with scale 2 yields
     * 123.45. The MathContext uses the column's precision.
     */
    private static void encodeDecimalShort(AbstractRowEncoder encoder, EncoderMetadata pageBlock)
    {
        DecimalType decimalType = ((DecimalShortDataType) pageBlock.columnDataType()).getDecimalType();
        BigInteger unscaledValue = BigInteger.valueOf(decimalType.getLong(pageBlock.block(), pageBlock.position()));
        BigDecimal value = new BigDecimal(unscaledValue, decimalType.getScale(), new MathContext(decimalType.getPrecision()));
        encoder.appendBigDecimal(value);
    }

    /**
     * Same as the short case, except the unscaled value comes from a 128-bit Int128 object and is
     * widened to BigInteger.
     */
    private static void encodeDecimalLong(AbstractRowEncoder encoder, EncoderMetadata pageBlock)
    {
        DecimalType decimalType = ((DecimalLongDataType) pageBlock.columnDataType()).getDecimalType();
        BigInteger unscaledValue = ((Int128) decimalType.getObject(pageBlock.block(), pageBlock.position())).toBigInteger();
        BigDecimal value = new BigDecimal(unscaledValue, decimalType.getScale(), new MathContext(decimalType.getPrecision()));
        encoder.appendBigDecimal(value);
    }

    /**
     * SMALLINT is read as a long. Shorts.checkedCast throws IllegalArgumentException if the value
     * falls outside the short range instead of wrapping it.
     */
    private static void encodeSmallint(AbstractRowEncoder encoder, EncoderMetadata pageBlock)
    {
        Type trinoType = ((SmallintDataType) pageBlock.columnDataType()).getTrinoType();
        encoder.appendShort(Shorts.checkedCast(trinoType.getLong(pageBlock.block(), pageBlock.position())));
    }

    /**
     * TIME is stored as picoseconds of the day. The value is rounded to the column precision, so
     * that digits past it are not passed on. At precision 3 the magnitude is 12 - 3 = 9, so it
     * rounds to whole milliseconds, and 23:59:59.9996 becomes 86,400,000,000,000,000 picos.
     */
    private static void encodeTime(AbstractRowEncoder encoder, EncoderMetadata pageBlock)
    {
        int precision = ((TimeDataType) pageBlock.columnDataType()).getPrecision();
        long picosOfDay = TimeType.createTimeType(precision).getLong(pageBlock.block(), pageBlock.position());
        picosOfDay = Timestamps.round(picosOfDay, TimeType.MAX_PRECISION - precision);
        // LocalTime.ofNanoOfDay rejects a value equal to a whole day, which is why this case is
        // caught before the conversion.
        if (picosOfDay == PICO_SECONDS_PER_DAY) {
            // rounding up to a full day wraps around to midnight
            picosOfDay = 0;
        }
        // Integer division drops any picoseconds below a nanosecond. That only matters above
        // precision 9.
        LocalTime localTime = LocalTime.ofNanoOfDay(picosOfDay / Timestamps.PICOSECONDS_PER_NANOSECOND);
        encoder.appendTime(localTime);
    }

    /**
     * The position is first copied into a one-row block, so the helper's result has exactly one
     * element: the element array of this row. A SQLException is rewrapped unchecked because
     * BiConsumer cannot throw checked exceptions.
     */
    private static void encodeArray(ConnectorSession session, AbstractRowEncoder encoder, EncoderMetadata pageBlock)
    {
        try {
            ArrayDataType columnDataType = (ArrayDataType) pageBlock.columnDataType();
            // one entry for the row at this position
            Object[] objects = TypeUtil.getJdbcObjectArray(session, columnDataType.getArrayType(), pageBlock.block().getSingleValueBlock(pageBlock.position()));
            encoder.appendArray((Object[]) objects[0]);
        }
        catch (SQLException e) {
            throw new RuntimeException("Failed to get array from block: " + e.getMessage(), e);
        }
    }

    /**
     * An instance method only so it can be bound as this::encodeMap. It acts on the encoder
     * argument, which appendColumnValue always passes as this.
     */
    private void encodeMap(AbstractRowEncoder encoder, EncoderMetadata pageBlock)
    {
        // The map of the row at this position
        SqlMap sqlMap = ((MapDataType) pageBlock.columnDataType()).getTrinoMapType().getObject(pageBlock.block(), pageBlock.position());

        // Call appendMap
        encoder.appendMap(sqlMap);
    }

    /**
     * Rejects nulls by default. Subclasses whose format can express a null override it.
     * currentColumnIndex has not advanced yet, so the message names the column being encoded.
     */
    protected void appendNullValue()
    {
        throw new UnsupportedOperationException(String.format("Column '%s' does not support 'null' value",
                this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    /**
     * Each base hook below throws. The message names the Java type it received and the current
     * column, so a subclass overrides only the hooks its format supports.
     */
    protected void appendBoolean(boolean value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                boolean.class.getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendLong(long value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                long.class.getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendInt(int value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                int.class.getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendShort(short value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                short.class.getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendFloat(float value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                float.class.getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendDouble(double value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                double.class.getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    /**
     * This hook and the object-typed hooks after it report the value's runtime class rather than a
     * fixed primitive name.
     */
    protected void appendString(String value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                value.getClass().getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendDate(LocalDate value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                value.getClass().getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendTime(LocalTime value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                value.getClass().getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendDateTimeWithTimeZone(OffsetDateTime value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                value.getClass().getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendDateTimeWithoutTimeZone(LocalDateTime value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                value.getClass().getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    /**
     * Reports the element type byte, not byte[].
     */
    protected void appendBytes(byte[] value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                byte.class.getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendBigDecimal(BigDecimal value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                value.getClass().getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendArray(Object[] values)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                values.getClass().getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    protected void appendMap(SqlMap value)
    {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_TYPE_ERROR_MSG_TEMPLATE,
                value.getClass().getName(), this.columnDataTypes.get(this.currentColumnIndex).getName()));
    }

    /**
     * Must run before each new row. Otherwise the next row's first value fails the bounds check in
     * appendColumnValue.
     */
    protected void resetColumnIndex()
    {
        this.currentColumnIndex = 0;
    }

    /**
     * Carries everything an encoder lambda needs for one value, so the table can use a single
     * BiConsumer shape.
     */
    private record EncoderMetadata(ColumnDataType columnDataType, Block block, int position)
    {
    }
}
