/*
 * Turns one CSV record, already split into one string per column, into a ConnectorRow of Trino
 * values. The constructor looks up one decode function per column in a type-keyed map. decode
 * checks the token count and then decodes each token in column order, adding up the per-value size
 * estimates for the row. A null token or the backslash-NULL marker becomes an empty ColumnValue
 * without reaching a decoder. Array and hstore text is split by splitItems, and each array element
 * goes through the same decode map before writeValue appends it to a block builder.
 */
package io.trino.plugin.adb.connector.decode.csv;

import com.google.common.collect.ImmutableList;
import com.google.common.math.LongMath;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.plugin.adb.connector.AdbConnectorRow;
import io.trino.plugin.adb.connector.TypeUtil;
import io.trino.plugin.adb.connector.datatype.ArrayDataType;
import io.trino.plugin.adb.connector.datatype.CharDataType;
import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.adb.connector.datatype.ConnectorDataType;
import io.trino.plugin.adb.connector.datatype.DecimalLongDataType;
import io.trino.plugin.adb.connector.datatype.DecimalShortDataType;
import io.trino.plugin.adb.connector.datatype.MapDataType;
import io.trino.plugin.adb.connector.datatype.TimeDataType;
import io.trino.plugin.adb.connector.datatype.TimestampWithoutTimeZoneDataType;
import io.trino.plugin.adb.connector.datatype.VarcharDataType;
import io.trino.plugin.adb.connector.decode.ColumnValue;
import io.trino.plugin.adb.connector.decode.RowDecoder;
import io.trino.plugin.adb.connector.encode.DataFormat;
import io.trino.plugin.adb.connector.protocol.gpfdist.ConnectorRow;
import io.trino.plugin.jdbc.StandardColumnMappings;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.block.SqlMap;
import io.trino.spi.type.CharType;
import io.trino.spi.type.DecimalType;
import io.trino.spi.type.Decimals;
import io.trino.spi.type.Int128;
import io.trino.spi.type.LongTimestampWithTimeZone;
import io.trino.spi.type.MapType;
import io.trino.spi.type.TimeType;
import io.trino.spi.type.TimeZoneKey;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.Timestamps;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarcharType;

import jakarta.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import org.postgresql.util.PGbytea;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.io.BaseEncoding.base16;
import static io.airlift.slice.SizeOf.BOOLEAN_INSTANCE_SIZE;
import static io.airlift.slice.SizeOf.LONG_INSTANCE_SIZE;
import static io.airlift.slice.SizeOf.sizeOf;
import static io.airlift.slice.SliceUtf8.countCodePoints;
import static io.airlift.slice.Slices.utf8Slice;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.ARRAY;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.BIGINT;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.BIT;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.BOOLEAN;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.BYTEA;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.CHAR;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.DATE;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.DECIMAL_LONG;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.DECIMAL_SHORT;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.DOUBLE_PRECISION;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.ENUM;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.INTEGER;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.JSONB;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.MAP;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.MONEY;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.REAL;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.SMALLINT;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.TIME;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.TIMESTAMP_LONG_WITH_TIME_ZONE;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.TIMESTAMP_SHORT_WITH_TIME_ZONE;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.TIMESTAMP_WITHOUT_TIME_ZONE;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.UUID;
import static io.trino.plugin.adb.connector.datatype.ConnectorDataType.VARCHAR;
import static io.trino.plugin.adb.connector.encode.DataFormat.CSV;
import static io.trino.plugin.base.util.JsonTypeUtil.jsonParse;
import static io.trino.spi.type.DateTimeEncoding.packDateTimeWithZone;
import static io.trino.spi.type.TimeZoneKey.UTC_KEY;
import static io.trino.spi.type.Timestamps.PICOSECONDS_PER_NANOSECOND;
import static io.trino.spi.type.Timestamps.round;
import static io.trino.spi.type.UuidType.javaUuidToTrinoUuid;
import static java.lang.String.format;
import static java.util.Map.entry;

public class CsvRowDecoder
        implements RowDecoder<String>
{
    /**
     * The first placeholder is the raw text and the second is the connector type. The boolean, bit
     * and bytea decoders use it to report input they reject.
     */
    private static final String DECODE_VALUE_ERROR_MSG_TEMPLATE = "Unexpected value %s for type %s";
    /**
     * Map.ofEntries builds an immutable map and rejects duplicate keys. Any type with no entry
     * here, such as UNSUPPORTED, makes getDecodeFunction throw. The field initializer runs before
     * the constructor body, so the map already exists when the constructor resolves the per-column
     * functions.
     */
    private final Map<ConnectorDataType, BiFunction<ColumnDataType, String, ColumnValue>> decodeFunctionsMap = Map.ofEntries(
            entry(BOOLEAN, this::decodeBoolean),
            entry(MONEY, this::decodeMoney),
            entry(UUID, this::decodeUuid),
            entry(JSONB, this::decodeJsonb),
            entry(BIT, this::decodeBit),
            entry(BIGINT, this::decodeBigint),
            entry(BYTEA, this::decodeBytes),
            entry(CHAR, this::decodeChar),
            entry(VARCHAR, this::decodeVarchar),
            entry(ENUM, this::decodeEnum),
            entry(DECIMAL_SHORT, this::decodeDecimalShort),
            entry(DECIMAL_LONG, this::decodeDecimalLong),
            entry(INTEGER, this::decodeInteger),
            entry(SMALLINT, this::decodeSmallint),
            entry(REAL, this::decodeReal),
            entry(DOUBLE_PRECISION, this::decodeDouble),
            entry(DATE, this::decodeDate),
            entry(TIME, this::decodeTime),
            entry(TIMESTAMP_SHORT_WITH_TIME_ZONE, this::decodeTimestampShortWithTimeZone),
            entry(TIMESTAMP_LONG_WITH_TIME_ZONE, this::decodeTimestampLongWithTimeZone),
            entry(TIMESTAMP_WITHOUT_TIME_ZONE, this::decodeTimestampWithoutTimeZone),
            entry(ARRAY, this::decodeArray),
            entry(MAP, this::decodeMap));
    /**
     * Parallel to decodeFunctions, so the same index gives a column's type and the function that
     * decodes it.
     */
    private final List<ColumnDataType> columnDataTypes;
    private final List<BiFunction<ColumnDataType, String, ColumnValue>> decodeFunctions;

    /**
     * Resolving the functions here means a column of unsupported type fails when the decoder is
     * built, not on the first row.
     */
    public CsvRowDecoder(List<ColumnDataType> columnDataTypes)
    {
        this.columnDataTypes = columnDataTypes;
        this.decodeFunctions = columnDataTypes.stream()
                .map(dataType -> getDecodeFunction(dataType.getType()))
                .toList();
        // The stream maps each type to exactly one function, so both lists always have the same
        // length.
        checkArgument(columnDataTypes.size() == decodeFunctions.size(), "Column list size does not match decode function list size");
    }

    @Override
    public ConnectorRow decode(String[] data)
    {
        try {
            // A record with a different token count than the column count is rejected before any
            // value is decoded. For example, 4 tokens for 3 columns fails.
            checkArgument(data.length == decodeFunctions.size(),
                    String.format("Parsed string values array length does not match decode function list size. Expected: %d, actual: %s",
                    decodeFunctions.size(), data.length));
            return decodeColumnsValues(data);
        }
        catch (Exception e) {
            // Every failure, including the count check and the exceptions from individual
            // decoders, reaches the caller as an IllegalArgumentException that keeps the original
            // as its cause.
            throw new IllegalArgumentException("Failed to decode data: " + e.getMessage(), e);
        }
    }

    private ConnectorRow decodeColumnsValues(String[] tokens)
    {
        ImmutableList.Builder<ColumnValue> builder = ImmutableList.builderWithExpectedSize(tokens.length);
        // The row's size is the sum of its column estimates. For example, a bigint adds
        // LONG_INSTANCE_SIZE and a varchar adds its slice's retained size.
        long estimatedSize = 0L;
        for (int i = 0; i < tokens.length; i++) {
            ColumnValue columnValue = decodeValue(tokens[i], i);
            estimatedSize += columnValue.estimatedSize();
            builder.add(columnValue);
        }
        return new AdbConnectorRow(estimatedSize, builder.build());
    }

    private ColumnValue decodeValue(String data, int position)
    {
        // The marker comparison is exact, so an empty string is not treated as null. It goes to
        // the decoder, and a numeric column then fails to parse it.
        if (data == null || data.equals("\\NULL\\")) {
            return new ColumnValue();
        }
        return decodeFunctions.get(position).apply(columnDataTypes.get(position), data);
    }

    @Override
    public DataFormat getFormat()
    {
        return CSV;
    }

    private ColumnValue decodeBoolean(ColumnDataType dataType, String data)
    {
        // Only the exact lowercase "t" and "f" are accepted.
        return new ColumnValue(getBooleanFromString(data), BOOLEAN_INSTANCE_SIZE);
    }

    private ColumnValue decodeMoney(ColumnDataType dataType, String data)
    {
        // Money is kept as its text form, with no numeric parsing.
        Slice value = utf8Slice(data);
        return new ColumnValue(value, value.getRetainedSize());
    }

    private ColumnValue decodeBigint(ColumnDataType dataType, String data)
    {
        return new ColumnValue(Long.parseLong(data), LONG_INSTANCE_SIZE);
    }

    private ColumnValue decodeUuid(ColumnDataType dataType, String data)
    {
        // UUID.fromString throws IllegalArgumentException on malformed text.
        Slice value = javaUuidToTrinoUuid(java.util.UUID.fromString(data));
        return new ColumnValue(value, value.getRetainedSize());
    }

    private ColumnValue decodeJsonb(ColumnDataType dataType, String data)
    {
        // jsonParse reads the text as JSON, so malformed input fails here and not later.
        Slice value = jsonParse(Slices.utf8Slice(data));
        return new ColumnValue(value, value.getRetainedSize());
    }

    private ColumnValue decodeBit(ColumnDataType dataType, String data)
    {
        return new ColumnValue(getBooleanFromBitString(data), BOOLEAN_INSTANCE_SIZE);
    }

    private ColumnValue decodeBytes(ColumnDataType dataType, String data)
    {
        try {
            // PGbytea.toBytes decodes the PostgreSQL bytea text form from the UTF-8 bytes of the
            // token.
            Slice value = Slices.wrappedBuffer(PGbytea.toBytes(data.getBytes(StandardCharsets.UTF_8)));
            return new ColumnValue(value, value.getRetainedSize());
        }
        catch (SQLException e) {
            // The SQLException is replaced by an IllegalArgumentException that names the value and
            // type.
            throw new IllegalArgumentException(format(DECODE_VALUE_ERROR_MSG_TEMPLATE, data, ConnectorDataType.BYTEA));
        }
    }

    private ColumnValue decodeChar(ColumnDataType dataType, String data)
    {
        CharType charType = ((CharDataType) dataType).getCharType();
        // Only trailing ' ' characters are counted and removed; leading spaces and other
        // whitespace stay. For example, "ab   " becomes "ab" before the length check against the
        // char length.
        int trimCount = 0;
        for (int i = data.length() - 1; i >= 0; --i) {
            if (data.charAt(i) != ' ') {
                break;
            }
            ++trimCount;
        }
        if (trimCount > 0) {
            data = data.substring(0, data.length() - trimCount);
        }
        Slice value = utf8Slice(data);
        checkLengthInCodePoints(value, charType, charType.getLength());
        return new ColumnValue(value, value.getRetainedSize());
    }

    private ColumnValue decodeVarchar(ColumnDataType dataType, String data)
    {
        VarcharType varcharType = ((VarcharDataType) dataType).getVarcharType();
        Slice value = utf8Slice(data);
        // Unbounded varchar has no length limit, so the code-point check is skipped.
        if (!varcharType.isUnbounded()) {
            checkLengthInCodePoints(value, varcharType, varcharType.getBoundedLength());
        }
        return new ColumnValue(value, value.getRetainedSize());
    }

    private ColumnValue decodeEnum(ColumnDataType dataType, String data)
    {
        // An enum label is passed through as text.
        Slice value = utf8Slice(data);
        return new ColumnValue(value, value.getRetainedSize());
    }

    private ColumnValue decodeDecimalShort(ColumnDataType dataType, String data)
    {
        DecimalType decimalType = ((DecimalShortDataType) dataType).getDecimalType();
        // With RoundingMode.UNNECESSARY, more fractional digits than the scale throw
        // ArithmeticException instead of rounding. With scale 2, "1.5" is stored as the unscaled
        // long 150 and "1.234" fails.
        return new ColumnValue(Decimals.encodeShortScaledValue(new BigDecimal(data), decimalType.getScale(), RoundingMode.UNNECESSARY), LONG_INSTANCE_SIZE);
    }

    private ColumnValue decodeDecimalLong(ColumnDataType dataType, String data)
    {
        DecimalType decimalType = ((DecimalLongDataType) dataType).getDecimalType();
        // The same no-rounding rule applies here, but the unscaled value is kept as an Int128 for
        // precisions too wide for a long.
        return new ColumnValue(Decimals.valueOf(new BigDecimal(data).setScale(decimalType.getScale(), RoundingMode.UNNECESSARY)), Int128.INSTANCE_SIZE);
    }

    private ColumnValue decodeInteger(ColumnDataType dataType, String data)
    {
        // trino handles integer as long in storage
        long value = Integer.parseInt(data);
        return new ColumnValue(value, sizeOf(value));
    }

    private ColumnValue decodeSmallint(ColumnDataType dataType, String data)
    {
        // trino handles smallint as long in storage
        long value = Short.parseShort(data);
        return new ColumnValue(value, sizeOf(value));
    }

    private ColumnValue decodeReal(ColumnDataType dataType, String data)
    {
        // REAL travels as the float's raw IEEE bits widened to a long, not as a numeric long
        // value.
        long value = Float.floatToRawIntBits(Float.parseFloat(data));
        return new ColumnValue(value, sizeOf(value));
    }

    private ColumnValue decodeDouble(ColumnDataType dataType, String data)
    {
        double value = Double.parseDouble(data);
        return new ColumnValue(value, sizeOf(value));
    }

    private ColumnValue decodeDate(ColumnDataType dataType, String data)
    {
        // The stored value is days since 1970-01-01; for example, 1970-01-02 gives 1.
        return new ColumnValue(LocalDate.parse(data, TypeUtil.DATE_TYPE_FORMATTER).toEpochDay(), LONG_INSTANCE_SIZE);
    }

    private ColumnValue decodeTime(ColumnDataType dataType, String data)
    {
        int precision = ((TimeDataType) dataType).getPrecision();
        LocalTime time;
        // LocalTime cannot parse the PostgreSQL end-of-day value "24:00:00", so it is mapped to
        // LocalTime.MAX, the last nanosecond of the day. The match is exact, so a form with
        // fractional zeros goes to LocalTime.parse.
        if ("24:00:00".equals(data)) {
            time = LocalTime.MAX;
        }
        else {
            time = LocalTime.parse(data);
        }
        long nanosOfDay = time.toNanoOfDay();
        // The last nanosecond of the day would round up to a full day at low precision. It is
        // replaced by the largest value the precision can hold; with precision 3 that subtracts
        // 10^6 ns, giving 23:59:59.999. A precision above 9 would make the exponent negative,
        // which LongMath.pow rejects.
        if (nanosOfDay == Timestamps.NANOSECONDS_PER_DAY - 1) {
            long maxNanoPrecision = LongMath.pow(10L, 9 - precision);
            nanosOfDay = Timestamps.NANOSECONDS_PER_DAY - maxNanoPrecision;
        }
        long picosOfDay = nanosOfDay * Timestamps.PICOSECONDS_PER_NANOSECOND;
        // TIME values are picoseconds of the day, rounded to the column precision. With precision
        // 6, TimeType.MAX_PRECISION is 12, so rounding is to 10^6 ps, which is whole microseconds.
        long value = round(picosOfDay, TimeType.MAX_PRECISION - precision);
        return new ColumnValue(value, sizeOf(value));
    }

    private ColumnValue decodeTimestampShortWithTimeZone(ColumnDataType dataType, String data)
    {
        LongTimestampWithTimeZone timestampValue = decodeTimestampWithTimeZoneLong(data);
        // getEpochMillis drops everything below a millisecond. The zone key is always UTC, since
        // decodeTimestampWithTimeZoneLong always uses UTC_KEY.
        long millisUtc = timestampValue.getEpochMillis();
        long value = packDateTimeWithZone(millisUtc, TimeZoneKey.getTimeZoneKey(timestampValue.getTimeZoneKey()));
        return new ColumnValue(value, sizeOf(value));
    }

    private ColumnValue decodeTimestampLongWithTimeZone(ColumnDataType dataType, String data)
    {
        // Unlike the short form, this keeps the full picosecond fraction of the parsed value.
        return new ColumnValue(decodeTimestampWithTimeZoneLong(data), LongTimestampWithTimeZone.INSTANCE_SIZE);
    }

    private ColumnValue decodeTimestampWithoutTimeZone(ColumnDataType dataType, String data)
    {
        TimestampType timestampType = ((TimestampWithoutTimeZoneDataType) dataType).getTimestampType();
        LocalDateTime res = LocalDateTime.parse(data, TypeUtil.TIMESTAMP_TYPE_FORMATTER);
        // toTrinoTimestamp turns the LocalDateTime into the long that Trino stores for this
        // timestamp type.
        long value = StandardColumnMappings.toTrinoTimestamp(timestampType, res);
        return new ColumnValue(value, sizeOf(value));
    }

    private ColumnValue decodeArray(ColumnDataType dataType, String data)
    {
        ArrayDataType arrayDataType = (ArrayDataType) dataType;
        try {
            // This assumes the text is wrapped in one leading and one trailing character, the
            // braces. "{}" leaves an empty string, and a one-character token throws, which the
            // catch below wraps.
            String unparsedLine = data.substring(1, data.length() - 1);
            List<io.trino.spi.type.Type> typeParameters = arrayDataType.getArrayType().getTypeParameters();
            io.trino.spi.type.Type trinoElementType = typeParameters.getFirst();
            if (unparsedLine.isEmpty()) {
                return createEmptyArrayValue(trinoElementType);
            }
            else {
                // For example, "{1,NULL,\"a b\"}" splits into "1", null and "a b". Because
                // separators are skipped, consecutive commas do not produce empty items.
                return createArrayValue(arrayDataType, trinoElementType, splitItems(unparsedLine, ","));
            }
        }
        catch (Exception e) {
            // The message names the whole array text and the element type, not the single element
            // that failed.
            throw new RuntimeException(String.format("Failed to decode array element value: %s, with type: %s",
                    data,
                    arrayDataType.getElementType().getType()),
                    e);
        }
    }

    /**
     * This method parses only simple hstore types. It does not parse nested hstore type.
     */
    private ColumnValue decodeMap(ColumnDataType dataType, String data)
    {
        // Any character in ",=>" acts as a separator, so "k"=>"v" splits into "k" and "v". A bare
        // key or value that contains '=' or '>' is therefore split as well.
        try {
            // The hstore text form lists entries as "key"=>"value" separated by ", ", so the items
            // alternate between keys and values. An empty string yields an empty map.
            SqlMap mapBlock = createMap((MapDataType) dataType, splitItems(data, ",=>"));
            return new ColumnValue(mapBlock, mapBlock.getRetainedSizeInBytes());
        }
        catch (Exception e) {
            throw new RuntimeException(String.format("Failed to decode %s type value: %s",
                    dataType.getName(),
                    e.getMessage()),
                    e);
        }
    }

    private ColumnValue createEmptyArrayValue(io.trino.spi.type.Type trinoElementType)
    {
        BlockBuilder blockBuilder = trinoElementType.createBlockBuilder(null, 0);
        // An empty array adds 0 to the row's size estimate.
        return new ColumnValue(blockBuilder.build(), 0);
    }

    private ColumnValue createArrayValue(ArrayDataType arrayDataType, io.trino.spi.type.Type trinoElementType, List<String> parsedValues)
    {
        long estimatedSize = 0;
        ConnectorDataType elementDataType = arrayDataType.getElementType().getType();
        // The element decoder is looked up once per array, not once per element.
        BiFunction<ColumnDataType, String, ColumnValue> decodeElementFunc = getDecodeFunction(elementDataType);
        BlockBuilder blockBuilder = trinoElementType.createBlockBuilder(null, parsedValues.size());
        for (String parsedValue : parsedValues) {
            // A bare NULL item comes back as null from splitItems and becomes an empty
            // ColumnValue, which writeValue appends as a null position.
            ColumnValue value = parsedValue == null ? new ColumnValue() : decodeElementFunc.apply(arrayDataType.getElementType(), parsedValue);
            writeValue(blockBuilder, value.value(), trinoElementType, elementDataType);
            estimatedSize += value.estimatedSize();
        }
        return new ColumnValue(blockBuilder.build(), estimatedSize);
    }

    private SqlMap createMap(MapDataType dataType, List<String> parsedData)
    {
        MapType trinoMapType = dataType.getTrinoMapType();
        // An odd item count means a key without a value.
        checkArgument(parsedData.size() % 2 == 0, "hstore entry is invalid");
        int mapSize = parsedData.size() / 2;
        BlockBuilder keyBlockBuilder = trinoMapType.getKeyType().createBlockBuilder(null, mapSize);
        BlockBuilder valueBlockBuilder = trinoMapType.getValueType().createBlockBuilder(null, mapSize);

        for (int i = 0; i < parsedData.size(); i += 2) {
            String key = parsedData.get(i);
            String value = parsedData.get(i + 1);
            if (key == null) {
                throw new IllegalArgumentException("hstore key is null");
            }
            // Keys and values are written with writeSlice, so the map's key and value types must
            // be slice-backed, such as varchar.
            trinoMapType.getKeyType().writeSlice(keyBlockBuilder, Slices.utf8Slice(key));
            if (value == null) {
                valueBlockBuilder.appendNull();
            }
            else {
                trinoMapType.getValueType().writeSlice(valueBlockBuilder, Slices.utf8Slice(value));
            }
        }
        // The offsets {0, mapSize} describe one map covering every entry, and getObject(..., 0)
        // returns it. For example, "a"=>"1", "b"=>NULL gives items [a, 1, b, null], mapSize 2,
        // keys [a, b] and values [1, null].
        return trinoMapType.getObject(trinoMapType.createBlockFromKeyValue(Optional.empty(), new int[] {0, mapSize}, keyBlockBuilder.build(), valueBlockBuilder.build()), 0);
    }

    /**
     * The items of an array's text form (without its braces) or of an hstore's: double-quoted
     * items with backslash escapes, or bare items, where a bare NULL is SQL NULL.
     */
    private static List<String> splitItems(String text, String delimiters)
    {
        List<String> items = new ArrayList<>();
        int index = 0;
        while (index < text.length()) {
            char current = text.charAt(index);
            // Spaces and delimiter characters between items are skipped, so "a, b" yields "a" and
            // "b".
            if (current == ' ' || delimiters.indexOf(current) >= 0) {
                index++;
                continue;
            }
            StringBuilder item = new StringBuilder();
            if (current == '"') {
                // A quoted item runs to the next unescaped quote, and a backslash makes the next
                // character literal, so \"a\\\"b\" yields a"b. A missing closing quote makes
                // charAt run past the end and throw, and callers wrap that exception.
                for (index++; text.charAt(index) != '"'; index++) {
                    if (text.charAt(index) == '\\') {
                        index++;
                    }
                    item.append(text.charAt(index));
                }
                // This steps past the closing quote. A quoted "NULL" stays the string NULL,
                // because only bare items are checked for it.
                index++;
                items.add(item.toString());
            }
            else {
                // Only a delimiter or the end of the text ends a bare item, so spaces inside or
                // after it are kept.
                while (index < text.length() && delimiters.indexOf(text.charAt(index)) < 0) {
                    item.append(text.charAt(index++));
                }
                items.add(item.toString().equals("NULL") ? null : item.toString());
            }
        }
        return items;
    }

    private BiFunction<ColumnDataType, String, ColumnValue> getDecodeFunction(ConnectorDataType elementDataType)
    {
        // This lookup serves both the column decoders and the array element decoders, with the
        // same error for a type missing from the map.
        return Optional.ofNullable(decodeFunctionsMap.get(elementDataType))
                .orElseThrow(() -> new IllegalArgumentException("Unsupported type: " + elementDataType));
    }

    private void writeValue(BlockBuilder blockBuilder, @Nullable Object value, Type type, ConnectorDataType elementDataType)
    {
        if (value == null) {
            blockBuilder.appendNull();
            return;
        }
        // Each cast matches what the element's decoder returns. Integer types, dates, times, short
        // timestamps, REAL bits and short decimals are longs. Bit and boolean are booleans, and
        // double precision is a double. The text, json, bytea and uuid types are Slices, while
        // long decimals and long timestamps are objects. MAP is not listed, so it reaches the
        // default and throws.
        switch (elementDataType) {
            case INTEGER:
            case DECIMAL_SHORT:
            case BIGINT:
            case SMALLINT:
            case REAL:
            case TIME:
            case TIMESTAMP_SHORT_WITH_TIME_ZONE:
            case DATE:
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                type.writeLong(blockBuilder, (long) value);
                break;
            case BIT:
            case BOOLEAN:
                type.writeBoolean(blockBuilder, (boolean) value);
                break;
            case DOUBLE_PRECISION:
                type.writeDouble(blockBuilder, (double) value);
                break;
            case CHAR:
            case VARCHAR:
            case ENUM:
            case MONEY:
            case JSONB:
            case BYTEA:
            case UUID:
                type.writeSlice(blockBuilder, (Slice) value);
                break;
            case DECIMAL_LONG:
            case TIMESTAMP_LONG_WITH_TIME_ZONE:
                type.writeObject(blockBuilder, value);
                break;
            case UNSUPPORTED:
            case ARRAY:
                break;
            default:
                throw new UnsupportedOperationException("Unsupported array element type: " + elementDataType);
        }
    }

    private static boolean getBooleanFromString(String data)
    {
        // These are the single-letter forms that PostgreSQL prints for boolean text output.
        if ("t".equals(data)) {
            return true;
        }
        else if ("f".equals(data)) {
            return false;
        }
        else {
            throw new IllegalArgumentException(format(DECODE_VALUE_ERROR_MSG_TEMPLATE, data, ConnectorDataType.BOOLEAN));
        }
    }

    private static boolean getBooleanFromBitString(String data)
    {
        // Word forms are matched without regard to case; "1" and "0" must match exactly.
        if ("1".equals(data) || "true".equalsIgnoreCase(data) || "t".equalsIgnoreCase(data) ||
                "yes".equalsIgnoreCase(data) || "y".equalsIgnoreCase(data) || "on".equalsIgnoreCase(data)) {
            return true;
        }
        else if ("0".equals(data) || "false".equalsIgnoreCase(data) || "f".equalsIgnoreCase(data) ||
                "no".equalsIgnoreCase(data) || "n".equalsIgnoreCase(data) || "off".equalsIgnoreCase(data)) {
            return false;
        }
        else {
            throw new IllegalArgumentException(format(DECODE_VALUE_ERROR_MSG_TEMPLATE, data, ConnectorDataType.BIT));
        }
    }

    private static void checkLengthInCodePoints(Slice value, Type characterDataType, int lengthLimit)
    {
        // UTF-8 never has more code points than bytes, so the costlier code-point count runs only
        // when the byte length exceeds the limit. For example, "héllo" is 6 bytes and 5 code
        // points, so it is counted and passes a limit of 5.
        if (value.length() > lengthLimit) {
            if (countCodePoints(value) > lengthLimit) {
                // The message shows the text and its hex bytes, which makes invalid or unusual
                // characters visible.
                throw new IllegalStateException(format(
                        "Illegal value for trino type %s: '%s' [%s]",
                        characterDataType,
                        value.toStringUtf8(),
                        base16().encode(value.getBytes())));
            }
        }
    }

    private static LongTimestampWithTimeZone decodeTimestampWithTimeZoneLong(String data)
    {
        // OffsetDateTime.parse requires the formatter to yield an offset. The value becomes an
        // instant in UTC and the original offset is not kept; for example, 10:00+03 becomes 07:00
        // UTC.
        OffsetDateTime offsetDateTime = OffsetDateTime.parse(data, TypeUtil.TIMESTAMP_TYPE_FORMATTER);
        // the value is stored in UTC with the nanosecond fraction converted to picoseconds
        return LongTimestampWithTimeZone.fromEpochSecondsAndFraction(
                offsetDateTime.toEpochSecond(),
                Long.valueOf(offsetDateTime.getNano()) * PICOSECONDS_PER_NANOSECOND,
                UTC_KEY);
    }
}
