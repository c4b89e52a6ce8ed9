/*
 * Parses a CSV options header into CsvOptions, starting from the defaults and overriding only the
 * keys it recognises. Pairs are split, keys are lower-cased and matched with their aliases, and
 * values lose one layer of single quotes before they are checked. Bad encodings, newlines,
 * booleans or single-character values throw IllegalArgumentException. Unknown keys and tokens
 * without '=' are ignored.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public final class CsvOptionsParser
{
    private CsvOptionsParser()
    {
    }

    public static CsvOptions parse(String header)
    {
        CsvOptions defaults = CsvOptions.defaults();
        // Null or blank input returns the defaults without any parsing.
        if (header == null || header.isBlank()) {
            return defaults;
        }

        char delimiter = defaults.delimiter();
        char quote = defaults.quote();
        char escape = defaults.escape();
        String nullString = defaults.nullString();
        String encoding = defaults.encoding();
        String newline = defaults.newline();
        boolean headerFlag = defaults.header();
        boolean fillMissing = defaults.fillMissingFields();
        // Mutable so that repeated force_quote pairs add to the list; scalar options instead take
        // the last value given.
        List<String> forceQuote = new ArrayList<>();

        String normalized = header.trim();
        // Pairs are split on ';' when any is present outside single quotes, and otherwise on a ','
        // that starts the next key=value pair, so a force_quote column list stays whole.
        // Separators inside single quotes belong to the value.
        String outsideQuotes = "(?=(?:[^']*'[^']*')*[^']*$)";
        // Example with ';': in delimiter=';';quote=x, the quoted ';' has an odd number of quotes
        // after it, so the lookahead fails and only the second ';' splits. Example with ',':
        // delimiter=|,force_quote=a,b,null=x gives delimiter=|, force_quote=a,b and null=x, since
        // ',b' is not followed by '='.
        String[] tokens = normalized.replaceAll("'[^']*'", "").contains(";")
                ? normalized.split(";" + outsideQuotes)
                : normalized.split(",(?=\\s*\\w+\\s*=)" + outsideQuotes);
        for (String token : tokens) {
            // Limit 2 keeps any later '=' in the value, so null='a=b' yields a=b.
            String[] kv = token.split("=", 2);
            if (kv.length != 2) {
                continue;
            }
            String key = kv[0].trim().toLowerCase();
            // Trimmed before unquoting, so a quoted value keeps its inner spaces: a single space
            // in quotes gives one space.
            String value = stripQuotes(kv[1].trim());
            switch (key) {
                case "delimiter":
                case "delim":
                    // An empty or multi-character value throws instead of falling back to the
                    // default.
                    delimiter = parseSingleChar("delimiter", value);
                    break;
                case "quote":
                    quote = parseSingleChar("quote", value);
                    break;
                case "escape":
                case "esc":
                    escape = parseSingleChar("escape", value);
                    break;
                case "null":
                case "nullvalue":
                    nullString = value;
                    break;
                case "encoding":
                    // UTF-8 and UTF8 are accepted in any case and stored as UTF-8.
                    String enc = value.toUpperCase();
                    if (!enc.equals("UTF-8") && !enc.equals("UTF8")) {
                        throw new IllegalArgumentException("Unsupported encoding: " + value);
                    }
                    encoding = "UTF-8";
                    break;
                case "newline":
                    String nl = value.toUpperCase();
                    if (!nl.equals("LF") && !nl.equals("CRLF") && !nl.equals("CR")) {
                        throw new IllegalArgumentException("Unsupported newline: " + value);
                    }
                    // Stored upper-cased, so crlf becomes CRLF.
                    newline = nl;
                    break;
                case "header":
                    headerFlag = parseBoolean(value, "header");
                    break;
                case "force_quote":
                case "forcequote":
                    if (!value.isEmpty()) {
                        // Columns may be split by commas, spaces or both: "a, b c" gives a, b and
                        // c. Empty pieces are skipped and duplicates are kept.
                        String[] cols = value.split("[ ,]+");
                        for (String col : cols) {
                            if (!col.isBlank()) {
                                forceQuote.add(col.trim());
                            }
                        }
                    }
                    break;
                case "fill_missing_fields":
                    fillMissing = parseBoolean(value, "fill_missing_fields");
                    break;
                default:
                    // ignore unknown options
                    break;
            }
        }

        // The column list is copied so the returned record cannot change through the working list.
        return new CsvOptions(
                delimiter,
                quote,
                escape,
                nullString,
                encoding,
                newline,
                headerFlag,
                fillMissing,
                ImmutableList.copyOf(forceQuote));
    }

    /**
     * Removes one pair of surrounding single quotes and undoubles the inner quotes, as the
     * formatter writes them.
     */
    private static String stripQuotes(String raw)
    {
        if (raw.length() >= 2 && raw.startsWith("'") && raw.endsWith("'")) {
            return raw.substring(1, raw.length() - 1).replace("''", "'");
        }
        return raw;
    }

    private static char parseSingleChar(String name, String value)
    {
        // A key with nothing after '=', such as quote=, ends up here.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing value for " + name);
        }
        if (value.length() != 1) {
            throw new IllegalArgumentException("Value for " + name + " must be a single character");
        }
        return value.charAt(0);
    }

    private static boolean parseBoolean(String value, String name)
    {
        String lower = value.toLowerCase();
        // Case-insensitive: true, t and 1 or false, f and 0; anything else, such as yes, throws.
        if (lower.equals("true") || lower.equals("t") || lower.equals("1")) {
            return true;
        }
        if (lower.equals("false") || lower.equals("f") || lower.equals("0")) {
            return false;
        }
        throw new IllegalArgumentException("Invalid boolean for " + name + ": " + value);
    }
}
