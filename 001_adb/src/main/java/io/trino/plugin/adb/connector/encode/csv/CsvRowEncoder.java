/*
 * Turns Trino values into one CSV text line per row for the database's text input, using the
 * delimiter, null text and charset from CsvFormatConfig. The base encoder calls one append method
 * per column, in order, and each of them hands its text to appendField. appendField puts the
 * delimiter before every field but the first. toByteArray then ends the line, encodes it and
 * clears the buffer and column index, so it must be called once after the last column of each row.
 * Arrays and maps become quoted array and hstore literals.
 */
package io.trino.plugin.adb.connector.encode.csv;

import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.adb.connector.encode.AbstractRowEncoder;
import io.trino.plugin.adb.connector.encode.DataFormat;
import io.trino.spi.block.Block;
import io.trino.spi.block.SqlMap;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.type.MapType;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;

/**
 * Encodes one row as a CSV line in the database's text input formats. Strings are always quoted,
 * so an empty string stays apart from NULL, which is the configured null text.
 */
public class CsvRowEncoder
        extends AbstractRowEncoder
{
    private static final char QUOTE = '"';

    private final char delimiter;
    private final String nullValue;
    private final Charset charset;
    /**
     * Holds the row being built between append calls and is reused for every row, so one encoder
     * cannot build two rows at the same time.
     */
    private final StringBuilder line = new StringBuilder();

    public CsvRowEncoder(ConnectorSession session, List<ColumnDataType> columnDataTypes, CsvFormatConfig formatConfig)
    {
        super(session, columnDataTypes);
        this.delimiter = formatConfig.getDelimiter();
        // With the config's empty Optional this is the empty string, so NULL becomes an empty
        // unquoted field: the row (1, NULL, '') encodes as 1,,"".
        this.nullValue = formatConfig.getNullValue().orElse("");
        // Charset.forName throws if the configured name is not a Java charset name, so a bad
        // setting fails here at construction rather than at the first row.
        this.charset = Charset.forName(formatConfig.getEncoding());
    }

    @Override
    public byte[] toByteArray()
    {
        // The newline ends the row. The buffer and column index are reset only after the bytes are
        // taken, which leaves the encoder ready for the next row.
        line.append('\n');
        byte[] bytes = line.toString().getBytes(charset);
        line.setLength(0);
        resetColumnIndex();
        return bytes;
    }

    @Override
    public DataFormat getFormat()
    {
        return DataFormat.CSV;
    }

    @Override
    protected void appendNullValue()
    {
        appendField(nullValue);
    }

    @Override
    protected void appendBoolean(boolean value)
    {
        appendField(value ? "t" : "f");
    }

    @Override
    protected void appendLong(long value)
    {
        appendField(Long.toString(value));
    }

    @Override
    protected void appendInt(int value)
    {
        appendField(Integer.toString(value));
    }

    @Override
    protected void appendShort(short value)
    {
        appendField(Short.toString(value));
    }

    @Override
    protected void appendFloat(float value)
    {
        // Float.toString switches to exponent form for very large or small magnitudes, as in
        // 1.0E10, and writes NaN and Infinity as words.
        appendField(Float.toString(value));
    }

    @Override
    protected void appendDouble(double value)
    {
        appendField(Double.toString(value));
    }

    @Override
    protected void appendString(String value)
    {
        // Inner quotes are doubled, so say "hi" becomes "say ""hi""".
        appendField(quote(value));
    }

    @Override
    protected void appendDate(LocalDate value)
    {
        appendField(value.format(DateTimeFormatter.ISO_LOCAL_DATE));
    }

    @Override
    protected void appendTime(LocalTime value)
    {
        // Fractional seconds are printed only to the digits needed and left out entirely when
        // zero, as in 10:15:30 or 10:15:30.5.
        appendField(value.format(DateTimeFormatter.ISO_LOCAL_TIME));
    }

    @Override
    protected void appendDateTimeWithTimeZone(OffsetDateTime value)
    {
        // The offset is kept in the text and is written as Z for a zero offset.
        appendField(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    }

    @Override
    protected void appendDateTimeWithoutTimeZone(LocalDateTime value)
    {
        appendField(value.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
    }

    @Override
    protected void appendBytes(byte[] value)
    {
        // bytea hex input form: \x0a1b
        appendField("\\x" + HexFormat.of().formatHex(value));
    }

    @Override
    protected void appendBigDecimal(BigDecimal value)
    {
        // toPlainString avoids exponent form, so a value held as 1E+3 is written 1000.
        appendField(value.toPlainString());
    }

    @Override
    protected void appendArray(Object[] values)
    {
        // The array literal is quoted a second time for CSV: [1, NULL] gives {"1",NULL}, which is
        // then written as "{""1"",NULL}".
        appendField(quote(arrayLiteral(values)));
    }

    @Override
    protected void appendMap(SqlMap value)
    {
        // hstore input form: "key"=>"value", "other"=>NULL
        MapType mapType = (MapType) value.getMapType();
        // The raw key and value blocks can hold more entries than this map. Its entries start at
        // getRawOffset, so entry i sits at the raw offset plus i.
        Block keys = value.getRawKeyBlock();
        Block values = value.getRawValueBlock();
        StringBuilder hstore = new StringBuilder();
        for (int i = 0; i < value.getSize(); i++) {
            int position = value.getRawOffset() + i;
            if (i > 0) {
                hstore.append(", ");
            }
            // Keys and values are read as slices and decoded as UTF-8. Keys are always quoted
            // elements, while a NULL value is written as the bare word NULL.
            hstore.append(element(mapType.getKeyType().getSlice(keys, position).toStringUtf8())).append("=>");
            hstore.append(values.isNull(position) ? "NULL" : element(mapType.getValueType().getSlice(values, position).toStringUtf8()));
        }
        appendField(quote(hstore.toString()));
    }

    private void appendField(String text)
    {
        // currentColumnIndex is kept by the base class. At zero this is the row's first field,
        // which takes no leading delimiter.
        if (currentColumnIndex > 0) {
            line.append(delimiter);
        }
        line.append(text);
    }

    private static String arrayLiteral(Object[] values)
    {
        StringBuilder literal = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                literal.append(',');
            }
            Object value = values[i];
            // A nested array recurses without quotes of its own. Every other element goes through
            // element, numbers included, so 5 becomes "5".
            if (value == null) {
                literal.append("NULL");
            }
            else if (value instanceof Object[] nested) {
                literal.append(arrayLiteral(nested));
            }
            else if (value instanceof byte[] bytes) {
                // Bytes use the bytea hex form. element doubles its backslash, so the array parser
                // reads \x again.
                literal.append(element("\\x" + HexFormat.of().formatHex(bytes)));
            }
            else {
                literal.append(element(value.toString()));
            }
        }
        return literal.append('}').toString();
    }

    /**
     * An element of an array or hstore literal: double-quoted, with backslash and quote escaped by
     * a backslash.
     */
    private static String element(String value)
    {
        // For example, a"b\c becomes "a\"b\\c".
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String quote(String value)
    {
        // Unlike element, this escapes only the quote, by doubling it, and lets backslashes
        // through: a"b becomes "a""b".
        return QUOTE + value.replace("\"", "\"\"") + QUOTE;
    }
}
