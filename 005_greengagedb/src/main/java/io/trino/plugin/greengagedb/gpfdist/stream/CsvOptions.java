/*
 * Holds the CSV settings for one transfer as an immutable record; defaults() gives comma
 * delimiter, double quote as both quote and escape, \N for null, UTF-8, LF, no header, no
 * missing-field fill and no forced-quote columns.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

import com.google.common.collect.ImmutableList;

import java.util.List;

public record CsvOptions(
        char delimiter,
        char quote,
        char escape,
        String nullString,
        String encoding,
        String newline,
        boolean header,
        boolean fillMissingFields,
        List<String> forceQuoteColumns)
{
    public static CsvOptions defaults()
    {
        return new CsvOptions(
                ',',
                '"',
                '"',
                "\\N",
                "UTF-8",
                "LF",
                false,
                false,
                ImmutableList.of());
    }
}
