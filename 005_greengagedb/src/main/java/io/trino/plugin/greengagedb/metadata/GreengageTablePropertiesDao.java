/*
 * Reads a Greengage table's storage settings from the system catalogs and returns them as an
 * immutable map of table properties. It first checks whether pg_appendonly has a columnstore
 * column, which picks one of two append-only option queries and whether attoptions is cast. It
 * then runs four queries in a fixed order: append-only options, distribution and fillfactor,
 * tablespace, and per-column encoding. A key is added only when the catalog yields a usable value,
 * so a table matching no rows gives an empty map. Any SQLException is rethrown as a TrinoException
 * with JDBC_ERROR.
 */
package io.trino.plugin.greengagedb.metadata;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;

import io.trino.plugin.base.mapping.IdentifierMapping;
import io.trino.plugin.base.mapping.RemoteIdentifiers;
import io.trino.plugin.greengagedb.config.GreengageDbTableOrientation;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.SchemaTableName;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static java.util.Objects.requireNonNull;

public class GreengageTablePropertiesDao
{
    /**
     * Reads the options straight from the pg_appendonly columns; the join to pg_appendonly means
     * only append-only tables return a row. Parameters are schema, schema, table.
     */
    private static final String STORAGE_OPTIONS_V6 = """
            SELECT columnstore, compresstype, compresslevel, blocksize, checksum
            FROM pg_catalog.pg_appendonly ao
            JOIN pg_catalog.pg_class c ON ao.relid = c.oid
            JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
            WHERE (? IS NULL OR n.nspname = ?) AND c.relname = ?
            """;

    // HAVING keeps the aggregate from returning a row for tables that are not append-only
    private static final String STORAGE_OPTIONS_V7 = """
SELECT
    bool_or(am.amname = 'ao_column') AS columnstore,
    MAX(CASE
        WHEN opt LIKE 'compresstype=%'
        THEN split_part(opt,'=',2)
    END) AS compresstype,
    MAX(CASE
        WHEN opt LIKE 'compresslevel=%'
        THEN split_part(opt,'=',2)
    END) AS compresslevel,
    MAX(CASE
        WHEN opt LIKE 'blocksize=%'
        THEN split_part(opt,'=',2)
    END) AS blocksize,

    MAX(CASE
        WHEN opt LIKE 'checksum=%'
        THEN split_part(opt,'=',2)
    END)::boolean AS checksum
FROM pg_catalog.pg_class c
JOIN pg_catalog.pg_namespace n
  ON n.oid = c.relnamespace
JOIN pg_catalog.pg_am am
  ON am.oid = c.relam
LEFT JOIN LATERAL unnest(c.reloptions) AS opt ON true
WHERE (? IS NULL OR n.nspname = ?) AND c.relname = ?
AND am.amname IN ('ao_row', 'ao_column')
HAVING count(*) > 0
""";

    private final IdentifierMapping identifierMapping;

    public GreengageTablePropertiesDao(IdentifierMapping identifierMapping)
    {
        // Fails at construction on a null mapping rather than later.
        this.identifierMapping = requireNonNull(identifierMapping, "identifierMapping is null");
    }

    /**
     * Accepts 10 to 100 inclusive: 100 is returned as is, while 5 or 101 throws, which aborts the
     * whole load.
     */
    private static int validateFillfactor(int fillfactor)
    {
        if (fillfactor < 10 || fillfactor > 100) {
            throw new TrinoException(JDBC_ERROR, "fillfactor must be between 10 and 100");
        }
        return fillfactor;
    }

    /**
     * Detects the catalog layout by asking information_schema whether pg_appendonly has a
     * columnstore column; true selects STORAGE_OPTIONS_V6 and leaves attoptions uncast in the
     * column-encoding query.
     */
    private boolean isV6(Connection connection)
    {
        String sql = """
SELECT EXISTS (
  SELECT 1
  FROM information_schema.columns
  WHERE table_schema = 'pg_catalog'
    AND table_name = 'pg_appendonly'
    AND column_name = 'columnstore'
) AS has_legacy_pg_appendonly_columns
""";
        try (PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            // An EXISTS query yields exactly one row, so this branch is only a guard against an
            // empty result.
            if (!rs.next()) {
                throw new TrinoException(JDBC_ERROR, "Failed to read table properties");
            }
            return rs.getBoolean("has_legacy_pg_appendonly_columns");
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, "Failed to read table properties", e);
        }
    }

    public Map<String, Object> load(Connection connection, SchemaTableName tableName, RemoteIdentifiers remoteIdentifiers)
    {
        String schema = tableName.getSchemaName();
        String table = tableName.getTableName();

        ImmutableMap.Builder<String, Object> properties = ImmutableMap.builder();
        try {
            // Probed once and reused for both the storage query and the column-encoding cast.
            boolean isV6 = isV6(connection);
            // AO/AOCO storage options
            try (PreparedStatement ps = connection.prepareStatement(isV6 ? STORAGE_OPTIONS_V6 : STORAGE_OPTIONS_V7)) {
                // The schema is bound twice for the "? IS NULL OR n.nspname = ?" test, so a null
                // schema matches the table name in any namespace; only the first row is read.
                ps.setString(1, schema);
                ps.setString(2, schema);
                ps.setString(3, table);
                try (ResultSet rs = ps.executeQuery()) {
                    // A row comes back only for append-only tables, through the pg_appendonly join
                    // in V6 and the amname filter plus HAVING in V7; heap tables get no
                    // append_only, orientation or encoding keys.
                    if (rs.next()) {
                        List<String> defaultColumnEncoding = new ArrayList<>();

                        properties.put("append_only", true);

                        // getBoolean returns false for SQL NULL, so a null columnstore reports ROW
                        // orientation.
                        boolean columnstore = rs.getBoolean("columnstore");
                        properties.put("orientation", columnstore ? GreengageDbTableOrientation.COLUMN : GreengageDbTableOrientation.ROW);

                        String compresstype = rs.getString("compresstype");
                        if (compresstype != null && !compresstype.isBlank()) {
                            properties.put("compression_type", compresstype);
                            // Directives collect in the order compresstype, compresslevel,
                            // blocksize, for example ["compresstype=zstd", "compresslevel=5",
                            // "blocksize=32768"]; checksum is never added to them.
                            defaultColumnEncoding.add("compresstype=" + compresstype);
                        }

                        // getInt returns 0 for SQL NULL, so wasNull is what separates a missing
                        // level from a real 0; the same holds for blocksize and checksum below.
                        int level = rs.getInt("compresslevel");
                        if (!rs.wasNull()) {
                            properties.put("compression_level", level);
                            defaultColumnEncoding.add("compresslevel=" + level);
                        }

                        int blocksize = rs.getInt("blocksize");
                        if (!rs.wasNull()) {
                            properties.put("block_size", blocksize);
                            defaultColumnEncoding.add("blocksize=" + blocksize);
                        }

                        boolean checksum = rs.getBoolean("checksum");
                        if (!rs.wasNull()) {
                            properties.put("checksum", checksum);
                        }

                        // Left out entirely when no storage directive was found, rather than
                        // stored as an empty list.
                        if (!defaultColumnEncoding.isEmpty()) {
                            properties.put("default_column_encoding", defaultColumnEncoding);
                        }
                    }
                }
            }

            // Distribution, and the heap fillfactor kept in reloptions
            try (PreparedStatement ps = connection.prepareStatement("""
                    SELECT pg_get_table_distributedby(c.oid) AS dist,
                           (SELECT split_part(opt, '=', 2)::int FROM unnest(c.reloptions) opt WHERE opt LIKE 'fillfactor=%') AS fillfactor
                    FROM pg_catalog.pg_class c
                    JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
                    WHERE (? IS NULL OR n.nspname = ?) AND c.relname = ?
                    """)) {
                // Same binding as the storage query: schema twice for the null-or-equal test, then
                // the table name.
                ps.setString(1, schema);
                ps.setString(2, schema);
                ps.setString(3, table);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // The fillfactor subquery is NULL when reloptions has no fillfactor entry,
                        // and then no key is set; a stored value outside 10..100 makes load throw.
                        int fillfactor = rs.getInt("fillfactor");
                        if (!rs.wasNull()) {
                            properties.put("fillfactor", validateFillfactor(fillfactor));
                        }
                        String dist = rs.getString("dist");
                        if (dist != null) {
                            // Matching is on an upper-cased copy and runs in the order REPLICATED,
                            // RANDOMLY, DISTRIBUTED BY, so the first match wins and at most one
                            // distribution key is set.
                            String normalized = dist.toUpperCase(Locale.ROOT);
                            if (normalized.contains("REPLICATED")) {
                                properties.put("distributed_replicated", true);
                            }
                            else if (normalized.contains("RANDOMLY")) {
                                properties.put("distributed_randomly", true);
                            }
                            else if (normalized.contains("DISTRIBUTED BY")) {
                                // Extract columns
                                int start = dist.indexOf('(');
                                // The closing parenthesis is searched only after the opening one.
                                // For "DISTRIBUTED BY (a, b)", start is 15 and end is 20, so
                                // inside is "a, b" and the list becomes ["a", "b"], cut from the
                                // original text so case is kept.
                                int end = dist.indexOf(')', start + 1);
                                // No '(' gives start -1 and no ')' gives end -1; either way
                                // distributed_by is not set.
                                if (start > 0 && end > start) {
                                    String inside = dist.substring(start + 1, end);
                                    List<String> cols = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(inside);
                                    properties.put("distributed_by", cols);
                                }
                            }
                        }
                    }
                }
            }

            // Tablespace
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT CASE\n" +
                            "         WHEN c.reltablespace = 0 THEN COALESCE(\n" +
                            "                 (SELECT spc.spcname\n" +
                            "                  FROM pg_catalog.pg_database d\n" +
                            "                  JOIN pg_catalog.pg_tablespace spc ON spc.oid = d.dattablespace\n" +
                            "                  WHERE d.datname = current_database()),\n" +
                            "                 'pg_default')\n" +
                            "         ELSE (SELECT spcname FROM pg_catalog.pg_tablespace spc WHERE spc.oid = c.reltablespace)\n" +
                            "       END AS tablespace\n" +
                            "FROM pg_catalog.pg_class c\n" +
                            "JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace\n" +
                            "WHERE (? IS NULL OR n.nspname = ?) AND c.relname = ?\n")) {
                // A reltablespace of 0 means the default; the query resolves it to the current
                // database's tablespace, or 'pg_default' when that lookup finds nothing.
                ps.setString(1, schema);
                ps.setString(2, schema);
                ps.setString(3, table);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String tablespace = rs.getString("tablespace");
                        if (tablespace != null && !tablespace.isBlank()) {
                            properties.put("tablespace", tablespace);
                        }
                    }
                }
            }

            // Column encoding
            try (PreparedStatement ps = connection.prepareStatement("""
                    SELECT a.attname, ae.attoptions%s
                    FROM pg_catalog.pg_attribute_encoding ae
                    JOIN pg_catalog.pg_attribute a ON a.attrelid = ae.attrelid AND a.attnum = ae.attnum
                    JOIN pg_catalog.pg_class c ON a.attrelid = c.oid
                    JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
                    WHERE (? IS NULL OR n.nspname = ?) AND c.relname = ? AND a.attnum > 0 AND NOT a.attisdropped
                    """.formatted(isV6 ? "" : "::varchar[]"))) {
                // In the non-V6 layout attoptions is cast to varchar[], so the array can be read
                // as String[] below.
                ps.setString(1, schema);
                ps.setString(2, schema);
                ps.setString(3, table);
                try (ResultSet rs = ps.executeQuery()) {
                    // Keyed by column name; a name returned twice keeps its last non-empty
                    // directive list.
                    Map<String, List<String>> encodings = new HashMap<>();
                    while (rs.next()) {
                        String col = rs.getString("attname");
                        Array optionsArray = rs.getArray("attoptions");
                        // A column whose attoptions is NULL gets no entry.
                        if (optionsArray == null) {
                            continue;
                        }
                        String[] opts = (String[]) optionsArray.getArray();
                        // Null entries are dropped, the rest trimmed, and blank ones removed; a
                        // column left with no directives is omitted.
                        List<String> directives = Arrays.stream(opts)
                                .filter(Objects::nonNull)
                                .map(String::trim)
                                .filter(s -> !s.isEmpty())
                                .collect(toImmutableList());
                        if (!directives.isEmpty()) {
                            encodings.put(col, directives);
                        }
                    }
                    if (!encodings.isEmpty()) {
                        properties.put("column_encoding", encodings);
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, "Failed to read table properties", e);
        }

        // buildOrThrow rejects duplicate keys, and none occur here because each single-row section
        // reads only its first row and the keys differ between sections.
        return properties.buildOrThrow();
    }
}
