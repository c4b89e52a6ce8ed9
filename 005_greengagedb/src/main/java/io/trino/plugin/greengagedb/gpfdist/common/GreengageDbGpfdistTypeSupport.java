/*
 * Converts values between Trino blocks and the text of one gpfdist CSV field. isSupported is the
 * single type check. newDecoder and newEncoder call it once, and for supported types they return
 * lambdas that dispatch on the type on every call: decode parses UTF-8 text into the block builder
 * and encode formats one block position as text. The date and time helpers work in epoch days and
 * epoch microseconds, treat years before 1 as the " BC" suffix, and read and write numeric UTC
 * offsets. Fractions never go beyond six digits, which is why time types are limited to precision
 * 6.
 */
package io.trino.plugin.greengagedb.gpfdist.common;

import io.airlift.slice.Slice;
import io.trino.spi.TrinoException;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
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

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.StringJoiner;
import java.util.UUID;

import static io.airlift.slice.Slices.utf8Slice;
import static io.airlift.slice.Slices.wrappedBuffer;
import static io.trino.spi.StandardErrorCode.GENERIC_INTERNAL_ERROR;
import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.BooleanType.BOOLEAN;
import static io.trino.spi.type.Chars.trimTrailingSpaces;
import static io.trino.spi.type.DateTimeEncoding.packDateTimeWithZone;
import static io.trino.spi.type.DateTimeEncoding.unpackMillisUtc;
import static io.trino.spi.type.DateType.DATE;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.IntegerType.INTEGER;
import static io.trino.spi.type.RealType.REAL;
import static io.trino.spi.type.SmallintType.SMALLINT;
import static io.trino.spi.type.TimeZoneKey.UTC_KEY;
import static io.trino.spi.type.Timestamps.MICROSECONDS_PER_MILLISECOND;
import static io.trino.spi.type.Timestamps.MICROSECONDS_PER_SECOND;
import static io.trino.spi.type.Timestamps.MINUTES_PER_HOUR;
import static io.trino.spi.type.Timestamps.PICOSECONDS_PER_MICROSECOND;
import static io.trino.spi.type.Timestamps.SECONDS_PER_DAY;
import static io.trino.spi.type.Timestamps.SECONDS_PER_MINUTE;
import static io.trino.spi.type.TinyintType.TINYINT;
import static io.trino.spi.type.UuidType.UUID;
import static io.trino.spi.type.UuidType.javaUuidToTrinoUuid;
import static io.trino.spi.type.UuidType.trinoUuidToJavaUuid;
import static io.trino.spi.type.VarbinaryType.VARBINARY;
import static java.lang.Math.floorDiv;
import static java.lang.Math.floorMod;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Text codecs of the gpfdist paths. Decoders read the database's text output (ISO dates, UTC,
 * hex bytea) of one CSV field; encoders write a value as text input that CAST(text AS type)
 * accepts. NULL is handled by the callers. Both paths support the same types.
 */
public final class GreengageDbGpfdistTypeSupport
{
    /**
     * Microsecond precision; the parsers and formatters carry at most six fraction digits.
     */
    private static final int MAX_DATETIME_PRECISION = 6;
    /**
     * Lowercase hex digits with no separators; it is used both to parse bytea output and to write
     * bytea input.
     */
    private static final HexFormat HEX = HexFormat.of();

    private GreengageDbGpfdistTypeSupport() {}

    public static boolean isSupported(Type type)
    {
        // Only arrays of DOUBLE are accepted, and JSON is recognised by its base name.
        return type == BOOLEAN
                || type == TINYINT
                || type == SMALLINT
                || type == INTEGER
                || type == BIGINT
                || type == REAL
                || type == DOUBLE
                || type instanceof DecimalType
                || type instanceof CharType
                || type instanceof VarcharType
                || type == VARBINARY
                || type == DATE
                || type instanceof TimeType timeType && timeType.getPrecision() <= MAX_DATETIME_PRECISION
                || type instanceof TimestampType timestampType && timestampType.getPrecision() <= MAX_DATETIME_PRECISION
                || type instanceof TimestampWithTimeZoneType timestampType && timestampType.getPrecision() <= MAX_DATETIME_PRECISION
                || type == UUID
                || type instanceof ArrayType arrayType && arrayType.getElementType() == DOUBLE
                || isJson(type);
    }

    /**
     * Returns a decoder that fails on use for an unsupported type, so callers may build decoders
     * before they check the types.
     */
    public static GpfdistColumnDecoder newDecoder(Type type)
    {
        if (!isSupported(type)) {
            return (data, start, end, out) -> {
                throw new TrinoException(GENERIC_INTERNAL_ERROR, "gpfdist does not support type " + type.getDisplayName());
            };
        }
        return (data, start, end, out) -> {
            // The bytes from start up to end (end excluded) are decoded as UTF-8 before any
            // type-specific parsing.
            String text = new String(data, start, end - start, UTF_8);
            try {
                decode(type, text, out);
            }
            catch (RuntimeException e) {
                // Any parse failure, such as a bad number, an invalid date or digits lost to a
                // scale, is reported with the type and the raw text.
                throw new TrinoException(GENERIC_INTERNAL_ERROR, "Invalid gpfdist value for %s: %s".formatted(type.getDisplayName(), text), e);
            }
        };
    }

    /**
     * Returns an encoder that fails on use for an unsupported type, so callers may build encoders
     * before they check the types.
     */
    public static GpfdistColumnEncoder newEncoder(Type type)
    {
        if (!isSupported(type)) {
            return (block, position) -> {
                throw new TrinoException(GENERIC_INTERNAL_ERROR, "gpfdist does not support type " + type.getDisplayName());
            };
        }
        return (block, position) -> encode(type, block, position);
    }

    private static boolean isJson(Type type)
    {
        return type.getBaseName().equals("json");
    }

    private static void decode(Type type, String text, BlockBuilder out)
    {
        if (type == BOOLEAN) {
            // Any text other than "t" or "true", for example "f" or "false", is written as false.
            BOOLEAN.writeBoolean(out, text.equals("t") || text.equals("true"));
        }
        else if (type == TINYINT || type == SMALLINT || type == INTEGER || type == BIGINT) {
            type.writeLong(out, Long.parseLong(text));
        }
        else if (type == REAL) {
            // REAL is stored as the float's int bits widened to a long.
            REAL.writeLong(out, Float.floatToIntBits(Float.parseFloat(text)));
        }
        else if (type == DOUBLE) {
            DOUBLE.writeDouble(out, Double.parseDouble(text));
        }
        else if (type instanceof DecimalType decimalType) {
            // setScale without a rounding mode throws instead of rounding. For scale 1, "1.50"
            // becomes 1.5, while "1.55" throws and is reported by the decoder.
            BigDecimal value = new BigDecimal(text).setScale(decimalType.getScale());
            // A short decimal holds its unscaled value in a long; for example, 12.34 at scale 2 is
            // stored as 1234. longValueExact throws if the value does not fit.
            if (decimalType.isShort()) {
                decimalType.writeLong(out, value.unscaledValue().longValueExact());
            }
            else {
                decimalType.writeObject(out, Decimals.valueOf(value.unscaledValue()));
            }
        }
        else if (type instanceof CharType charType) {
            // Trailing spaces of a CHAR value are trimmed, matching how Trino represents char
            // values.
            charType.writeSlice(out, trimTrailingSpaces(utf8Slice(text)));
        }
        else if (type instanceof VarcharType || isJson(type)) {
            type.writeSlice(out, utf8Slice(text));
        }
        else if (type == VARBINARY) {
            // Hex output: \x followed by two digits per byte.
            VARBINARY.writeSlice(out, wrappedBuffer(HEX.parseHex(text, 2, text.length())));
        }
        else if (type == DATE) {
            DATE.writeLong(out, parseDate(text).toEpochDay());
        }
        else if (type instanceof TimeType timeType) {
            // TIME is stored in picoseconds of the day. Example: 12:34:56.5 is 45,296,500,000
            // microseconds, which is multiplied by 1,000,000.
            timeType.writeLong(out, parseTimeMicros(text) * PICOSECONDS_PER_MICROSECOND);
        }
        else if (type instanceof TimestampType timestampType) {
            // Without a zone, the fields are converted as if they were UTC, so the stored value is
            // the same wall-clock time.
            long epochMicros = parseTimestampMicros(text, false);
            if (timestampType.isShort()) {
                timestampType.writeLong(out, epochMicros);
            }
            else {
                // The picosecond part is 0 because the text carries at most microseconds.
                timestampType.writeObject(out, new LongTimestamp(epochMicros, 0));
            }
        }
        else if (type instanceof TimestampWithTimeZoneType timestampType) {
            long epochMicros = parseTimestampMicros(text, true);
            // floorDiv and floorMod keep the remainder non-negative before the epoch. For -1
            // microsecond, the millis are -1 and picosOfMilli is 999 × 1,000,000.
            long epochMillis = floorDiv(epochMicros, MICROSECONDS_PER_MILLISECOND);
            if (timestampType.isShort()) {
                // The short form holds only milliseconds, so any microseconds below a millisecond
                // are dropped. The zone is always UTC because parseTimestampMicros has already
                // applied the offset.
                timestampType.writeLong(out, packDateTimeWithZone(epochMillis, UTC_KEY));
            }
            else {
                int picosOfMilli = floorMod(epochMicros, MICROSECONDS_PER_MILLISECOND) * PICOSECONDS_PER_MICROSECOND;
                timestampType.writeObject(out, LongTimestampWithTimeZone.fromEpochMillisAndFraction(epochMillis, picosOfMilli, UTC_KEY));
            }
        }
        else if (type == UUID) {
            UUID.writeSlice(out, javaUuidToTrinoUuid(java.util.UUID.fromString(text)));
        }
        else if (type instanceof ArrayType arrayType) {
            // {1,NULL,3} of a double precision[], or [1,2,3] of a pgvector vector
            String elementsText = text.substring(1, text.length() - 1);
            // Elements are split on commas, and the literal NULL becomes a null element. For
            // example, {1,NULL,3} gives 1.0, null and 3.0, and {} gives an empty array because an
            // empty inner text yields no elements.
            BlockBuilder elements = DOUBLE.createBlockBuilder(null, 16);
            for (String element : elementsText.isEmpty() ? new String[0] : elementsText.split(",")) {
                if (element.equals("NULL")) {
                    elements.appendNull();
                }
                else {
                    DOUBLE.writeDouble(elements, Double.parseDouble(element));
                }
            }
            arrayType.writeObject(out, elements.build());
        }
    }

    private static String encode(Type type, Block block, int position)
    {
        if (type == BOOLEAN) {
            // "t" and "f" are the same forms that decode reads.
            return BOOLEAN.getBoolean(block, position) ? "t" : "f";
        }
        if (type == TINYINT || type == SMALLINT || type == INTEGER || type == BIGINT) {
            return Long.toString(type.getLong(block, position));
        }
        if (type == REAL) {
            return Float.toString(REAL.getFloat(block, position));
        }
        if (type == DOUBLE) {
            return Double.toString(DOUBLE.getDouble(block, position));
        }
        if (type instanceof DecimalType decimalType) {
            // toPlainString never uses an exponent. For example, 0.0000001 would otherwise print
            // as 1E-7.
            return Decimals.readBigDecimal(decimalType, block, position).toPlainString();
        }
        if (type instanceof CharType || type instanceof VarcharType || isJson(type)) {
            // A CHAR value is written as stored, without trailing spaces.
            return type.getSlice(block, position).toStringUtf8();
        }
        if (type == VARBINARY) {
            Slice value = VARBINARY.getSlice(block, position);
            // The \x prefix plus lowercase hex is the form decode reads back; bytes 0x0a and 0xff
            // become \x0aff.
            return "\\x" + HEX.formatHex(value.getBytes());
        }
        if (type == DATE) {
            return formatDate(LocalDate.ofEpochDay(DATE.getLong(block, position)));
        }
        if (type instanceof TimeType timeType) {
            // Dividing picoseconds by 1,000,000 loses nothing for precision up to 6.
            long micros = timeType.getLong(block, position) / PICOSECONDS_PER_MICROSECOND;
            return formatTime(micros);
        }
        if (type instanceof TimestampType timestampType) {
            long epochMicros = timestampType.isShort()
                    ? timestampType.getLong(block, position)
                    : ((LongTimestamp) timestampType.getObject(block, position)).getEpochMicros();
            return formatTimestamp(epochMicros, "");
        }
        if (type instanceof TimestampWithTimeZoneType timestampType) {
            long epochMicros;
            if (timestampType.isShort()) {
                // The packed value holds UTC milliseconds, which are scaled to microseconds to
                // reach the common formatter.
                epochMicros = unpackMillisUtc(timestampType.getLong(block, position)) * MICROSECONDS_PER_MILLISECOND;
            }
            else {
                LongTimestampWithTimeZone value = (LongTimestampWithTimeZone) timestampType.getObject(block, position);
                epochMicros = value.getEpochMillis() * MICROSECONDS_PER_MILLISECOND + value.getPicosOfMilli() / PICOSECONDS_PER_MICROSECOND;
            }
            // The value is UTC, so the offset is always written as +00.
            return formatTimestamp(epochMicros, "+00");
        }
        if (type == UUID) {
            return trinoUuidToJavaUuid(UUID.getSlice(block, position)).toString();
        }
        if (type instanceof ArrayType arrayType) {
            Block elements = arrayType.getObject(block, position);
            // Produces the brace form, for example {1.0,NULL,3.0}, which the array branch of
            // decode splits back.
            StringJoiner text = new StringJoiner(",", "{", "}");
            for (int element = 0; element < elements.getPositionCount(); element++) {
                text.add(elements.isNull(element) ? "NULL" : Double.toString(DOUBLE.getDouble(elements, element)));
            }
            return text.toString();
        }
        throw new TrinoException(GENERIC_INTERNAL_ERROR, "gpfdist does not support type " + type.getDisplayName());
    }

    /**
     * ISO date, possibly with more than four year digits and a trailing " BC" for years before 1.
     */
    private static LocalDate parseDate(String text)
    {
        // The year runs up to the first dash, so years of five or more digits parse. Month and day
        // must be two digits at fixed offsets after it. With BC, year 44 maps to proleptic year 1
        // - 44 = -43, since year 0 is 1 BC.
        boolean beforeChrist = text.endsWith(" BC");
        String value = beforeChrist ? text.substring(0, text.length() - 3) : text;
        int firstDash = value.indexOf('-');
        int year = Integer.parseInt(value.substring(0, firstDash));
        int month = Integer.parseInt(value.substring(firstDash + 1, firstDash + 3));
        int day = Integer.parseInt(value.substring(firstDash + 4, firstDash + 6));
        return LocalDate.of(beforeChrist ? 1 - year : year, month, day);
    }

    /**
     * HH:MM:SS with an optional fraction of up to six digits.
     */
    private static long parseTimeMicros(String text)
    {
        // Hours, minutes and seconds sit at fixed positions, so each must be two digits.
        long hours = Long.parseLong(text.substring(0, 2));
        long minutes = Long.parseLong(text.substring(3, 5));
        long seconds = Long.parseLong(text.substring(6, 8));
        long fraction = 0;
        if (text.length() > 8 && text.charAt(8) == '.') {
            // The fraction is padded on the right and cut to six digits, so ".5" gives 500000
            // microseconds and any digits beyond six are dropped.
            String digits = (text.substring(9) + "000000").substring(0, 6);
            fraction = Long.parseLong(digits);
        }
        return ((hours * MINUTES_PER_HOUR + minutes) * SECONDS_PER_MINUTE + seconds) * MICROSECONDS_PER_SECOND + fraction;
    }

    /**
     * Date, space, time, then for a timestamp with time zone an offset such as +00 or -05:30, and
     * " BC" for years before 1. The result is microseconds since the epoch, in UTC for a
     * timestamp with time zone.
     */
    private static long parseTimestampMicros(String text, boolean withTimeZone)
    {
        // The BC suffix sits after the time and offset, so it is moved back onto the date part,
        // where parseDate expects it.
        boolean beforeChrist = text.endsWith(" BC");
        String value = beforeChrist ? text.substring(0, text.length() - 3) : text;
        int space = value.indexOf(' ');
        String datePart = value.substring(0, space) + (beforeChrist ? " BC" : "");
        String timePart = value.substring(space + 1);
        long offsetSeconds = 0;
        if (withTimeZone) {
            // The last + or - in the time part starts the offset, since the time itself contains
            // neither. Worked example: for 05:30:00-05:30 on epoch day 0, the offset is 5 × 3600 +
            // 30 × 60 = 19,800 seconds, negated to -19,800, so the result is 19,800,000,000 +
            // 19,800,000,000 microseconds, which is 11:00 UTC.
            int sign = Math.max(timePart.lastIndexOf('+'), timePart.lastIndexOf('-'));
            String[] offset = timePart.substring(sign + 1).split(":");
            for (int i = 0; i < offset.length; i++) {
                offsetSeconds += Long.parseLong(offset[i]) * (i == 0 ? 3600 : i == 1 ? 60 : 1);
            }
            offsetSeconds = timePart.charAt(sign) == '-' ? -offsetSeconds : offsetSeconds;
            timePart = timePart.substring(0, sign);
        }
        long epochDay = parseDate(datePart).toEpochDay();
        return (epochDay * SECONDS_PER_DAY - offsetSeconds) * MICROSECONDS_PER_SECOND + parseTimeMicros(timePart);
    }

    private static String formatDate(LocalDate date)
    {
        // Proleptic years of 0 and below are written as 1 - year with BC, the inverse of
        // parseDate; year 0 becomes 0001 BC.
        if (date.getYear() <= 0) {
            return "%04d-%02d-%02d BC".formatted(1 - date.getYear(), date.getMonthValue(), date.getDayOfMonth());
        }
        return "%04d-%02d-%02d".formatted(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    private static String formatTime(long micros)
    {
        long seconds = micros / MICROSECONDS_PER_SECOND;
        // Six fraction digits are always written, so 45,296,500,000 microseconds formats as
        // 12:34:56.500000.
        return "%02d:%02d:%02d.%06d".formatted(seconds / 3600, seconds / 60 % 60, seconds % 60, micros % MICROSECONDS_PER_SECOND);
    }

    private static String formatTimestamp(long epochMicros, String offset)
    {
        // floorDiv and floorMod keep the microseconds within 0 to 999,999 before the epoch. For -1
        // microsecond, the second is -1 and the time is 23:59:59.999999 on the previous day.
        long epochSecond = floorDiv(epochMicros, MICROSECONDS_PER_SECOND);
        LocalDateTime dateTime = LocalDateTime.ofEpochSecond(epochSecond, 0, ZoneOffset.UTC);
        long micros = floorMod(epochMicros, MICROSECONDS_PER_SECOND);
        String date = formatDate(dateTime.toLocalDate());
        String time = formatTime(dateTime.toLocalTime().toSecondOfDay() * (long) MICROSECONDS_PER_SECOND + micros);
        // BC is moved behind the time and offset, the order that parseTimestampMicros reads.
        if (date.endsWith(" BC")) {
            return date.substring(0, date.length() - 3) + " " + time + offset + " BC";
        }
        return date + " " + time + offset;
    }

    @FunctionalInterface
    public interface GpfdistColumnDecoder
    {
        /**
         * Appends exactly one value decoded from data[start, end).
         */
        void decode(byte[] data, int start, int end, BlockBuilder out);
    }

    @FunctionalInterface
    public interface GpfdistColumnEncoder
    {
        /**
         * Returns the value's text, or null to write NULL.
         */
        String encode(Block block, int position);
    }
}
