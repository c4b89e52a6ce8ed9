/*
 * Turns CsvOptions into one semicolon-separated key=value string in the form CsvOptionsParser
 * reads back. Default and false settings are left out, and values that could break the split are
 * quoted.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

public final class CsvOptionsFormatter
{
    private CsvOptionsFormatter()
    {
    }

    public static String toHeaderValue(CsvOptions options)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("delimiter=").append(escape(String.valueOf(options.delimiter())));
        builder.append(";quote=").append(escape(String.valueOf(options.quote())));
        builder.append(";escape=").append(escape(String.valueOf(options.escape())));
        builder.append(";null=").append(escape(options.nullString()));
        // Always written as UTF-8 whatever the record holds; the parser accepts no other encoding.
        builder.append(";encoding=").append("UTF-8");
        // LF is the parser's default, so it is omitted; newline and force_quote values are written
        // without escaping.
        if (!options.newline().equalsIgnoreCase("LF")) {
            builder.append(";newline=").append(options.newline());
        }
        if (options.header()) {
            builder.append(";header=true");
        }
        if (options.fillMissingFields()) {
            builder.append(";fill_missing_fields=true");
        }
        if (!options.forceQuoteColumns().isEmpty()) {
            builder.append(";force_quote=");
            builder.append(String.join(",", options.forceQuoteColumns()));
        }

        return builder.toString();
    }

    private static String escape(String value)
    {
        // Example: a ';' delimiter becomes ';' wrapped in single quotes, and a null string it's
        // becomes 'it''s', which stripQuotes in the parser undoes.
        if (value.indexOf(';') >= 0 || value.indexOf('=') >= 0 || value.indexOf('\'') >= 0) {
            return "'" + value.replace("'", "''") + "'";
        }
        return value;
    }
}
