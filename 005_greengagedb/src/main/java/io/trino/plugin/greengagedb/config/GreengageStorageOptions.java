/*
 * Parses and checks Greengage storage options given as text: compression type names, compression
 * levels and per-column encoding directives. parseColumnEncodingSpec splits each directive, passes
 * types to parseCompressionType and numbers to parseInt, then checks the level against the type
 * with validateCompressionLevel once all directives are read. The resulting ColumnEncodingSpec
 * turns itself back into a comma-separated directive list with toSql. Malformed or out-of-range
 * input is reported as IllegalArgumentException.
 */
package io.trino.plugin.greengagedb.config;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.StringJoiner;

import static java.lang.String.format;
import static java.util.Locale.ENGLISH;
import static java.util.Locale.ROOT;

public class GreengageStorageOptions
{
    private GreengageStorageOptions()
    {
    }

    public static Optional<CompressionType> parseCompressionType(Optional<String> compressionType)
    {
        // Blank or whitespace-only input yields Optional.empty() rather than an error. Otherwise "
        // zstd " is trimmed and uppercased to ZSTD, using the ROOT locale.
        return compressionType
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .map(value -> {
                    try {
                        return CompressionType.valueOf(value.toUpperCase(ROOT));
                    }
                    catch (IllegalArgumentException e) {
                        // The message lists the constants as [ZLIB, ZSTD, NONE].
                        throw new IllegalArgumentException(format("Unsupported compression type '%s'. Supported types: %s",
                                value,
                                List.of(CompressionType.values())));
                    }
                });
    }

    public static void validateCompressionLevel(CompressionType compressionType, int compressionLevel)
    {
        // Upper bound per type, with 0 always the lower bound, so NONE accepts only 0. For example
        // ZSTD with 19 passes and with 20 throws; ZLIB with 10 throws.
        int maxLevel = switch (compressionType) {
            case ZLIB -> 9;
            case ZSTD -> 19;
            case NONE -> 0;
        };

        if (compressionLevel < 0 || compressionLevel > maxLevel) {
            throw new IllegalArgumentException(
                    format("Invalid compression level '%s'. The compression level supported for compression type '%s' is: [%s, %s]",
                            compressionLevel,
                            compressionType.toSql(),
                            0,
                            maxLevel));
        }
    }

    /**
     * Parses Greengage's {@code compresstype=}, {@code compresslevel=}, and {@code blocksize=} directives.
     * Each directive must be well formed, and the compression level must be legal for the
     * selected compression type (zlib when no type is given).
     */
    public static ColumnEncodingSpec parseColumnEncodingSpec(List<String> directives)
    {
        // A later directive with the same key replaces an earlier one, e.g. ["compresslevel=1",
        // "compresslevel=5"] keeps 5.
        Optional<CompressionType> compressionType = Optional.empty();
        Optional<Integer> compressionLevel = Optional.empty();
        Optional<Integer> blockSize = Optional.empty();

        for (String directive : directives) {
            int indexOfEquals = directive.indexOf('=');
            // Rejects "compresstype" (no '=') and "compresstype=" (empty value). "=zstd" passes
            // this check, but its empty key falls to the default branch. Splitting at the first
            // '=' keeps any later '=' inside the value.
            if (indexOfEquals < 0 || indexOfEquals == directive.length() - 1) {
                throw new IllegalArgumentException("Invalid column encoding directive: " + directive);
            }
            String key = directive.substring(0, indexOfEquals);
            String value = directive.substring(indexOfEquals + 1);
            switch (key.toLowerCase(ENGLISH)) {
                // A blank value such as "compresstype= " clears any earlier type, since
                // parseCompressionType maps blank text to empty.
                case "compresstype" -> compressionType = parseCompressionType(Optional.of(value));
                // Equivalent to Optional.of(parseInt(value)); the range is checked only after the
                // loop.
                case "compresslevel" -> compressionLevel = OptionalInt.of(parseInt(value)).stream().boxed().findFirst();
                case "blocksize" -> {
                    int parsed = parseInt(value);
                    // Zero and negative sizes are rejected; no upper bound is applied here.
                    if (parsed <= 0) {
                        throw new IllegalArgumentException("Invalid blocksize value, must be positive");
                    }
                    blockSize = Optional.of(parsed);
                }
                default -> throw new IllegalArgumentException("Unsupported column encoding directive: " + directive);
            }
        }

        // Effectively final copy, needed because the lambda below cannot capture the reassigned
        // variable.
        Optional<CompressionType> compressionTypeFinal = compressionType;
        // Checked after the loop, so directive order does not matter. ["compresslevel=15",
        // "compresstype=zstd"] passes against ZSTD's max of 19, while ["compresslevel=15"] alone
        // fails against ZLIB's max of 9.
        compressionLevel.ifPresent(level -> validateCompressionLevel(compressionTypeFinal.orElse(CompressionType.ZLIB), level));

        return new ColumnEncodingSpec(compressionType, compressionLevel, blockSize);
    }

    private static int parseInt(String value)
    {
        try {
            // Integer.parseInt accepts a leading sign, so "-3" parses here and is left to the
            // later range or positivity checks; " 3" with a space fails.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid integer value: " + value, e);
        }
    }

    public enum CompressionType
    {
        ZLIB,
        ZSTD,
        NONE;

        /**
         * Lowercase constant name, e.g. ZSTD becomes "zstd", the form used in directives and error
         * messages.
         */
        public String toSql()
        {
            return name().toLowerCase(ENGLISH);
        }
    }

    public record ColumnEncodingSpec(Optional<CompressionType> compressionType,
                                     Optional<Integer> compressionLevel,
                                     Optional<Integer> blockSize)
    {
        public String toSql()
        {
            // Emits only the present parts, always in type, level, size order. For example zstd, 3
            // and 65536 give "compresstype=zstd, compresslevel=3, blocksize=65536"; an all-empty
            // spec gives an empty string.
            StringJoiner joiner = new StringJoiner(", ");

            compressionType.ifPresent(type -> joiner.add("compresstype=" + type.toSql()));
            compressionLevel.ifPresent(level -> joiner.add("compresslevel=" + level));
            blockSize.ifPresent(block -> joiner.add("blocksize=" + block));

            return joiner.toString();
        }
    }
}
