/*
 * Builds the DDL for a readable external table that reads CSV rows from a gpfdist stream. Every
 * column is declared as text, so converting values to real types is left to the query that later
 * selects from this table. An https stream URI becomes a gpfdists location and any other scheme
 * becomes gpfdist.
 */
package io.trino.plugin.greengagedb.gpfdist.write;

import io.trino.plugin.greengagedb.gpfdist.stream.CsvOptions;
import io.trino.plugin.greengagedb.gpfdist.stream.StreamingLocation;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class GreengageDbGpfdistDdl {
    private GreengageDbGpfdistDdl() {
    }

    public static String buildCreateExternalTableSql(String qualifiedTableName, List<String> columnNames, StreamingLocation location, CsvOptions options) {
        Objects.requireNonNull(qualifiedTableName, "qualifiedTableName is null");
        Objects.requireNonNull(columnNames, "columnNames is null");
        Objects.requireNonNull(location, "location is null");
        Objects.requireNonNull(options, "options is null");

        // Each name is wrapped in double quotes, with inner quotes doubled, so a"b becomes "a""b"
        // text; an empty list yields an empty column list.
        String columns = columnNames.stream()
                .map(name -> quoteIdentifier(name) + " text")
                .collect(Collectors.joining(", "));

        String gpfdistLocation = toGpfdistUri(location.uri());

        // The table name and the three CSV option values are inserted as given, so the caller must
        // pass an already qualified and quoted table name.
        return ("CREATE READABLE EXTERNAL TABLE %s (%s)\n" +
                "LOCATION ('%s')\n" +
                "FORMAT 'CSV' (DELIMITER '%s' QUOTE '%s' NULL '%s')\n" +
                "ENCODING 'UTF8'\n;\n")
                .formatted(
                        qualifiedTableName,
                        columns,
                        gpfdistLocation,
                        options.delimiter(),
                        options.quote(),
                        options.nullString()
                );
    }

    private static String quoteIdentifier(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static String toGpfdistUri(URI uri) {
        String hostPort = uri.getHost() + ":" + uri.getPort();
        return ("https".equals(uri.getScheme()) ? "gpfdists://" : "gpfdist://") + hostPort + uri.getPath();
    }
}
