/*
 * Builds the list of Trino column handles for one remote table from three catalog reads over a
 * single connection. The first two are optional array dimensions and NOT NULL flags taken from
 * pg_attribute; the third is the per-column type and remark rows from a pluggable metadata source.
 * Each metadata row becomes a JdbcTypeHandle, goes to a caller-supplied mapping callback, and is
 * kept only when a mapping comes back. Nullability prefers the pg_attribute flag over the JDBC
 * NULLABLE column. Both callbacks are functional interfaces, so the owner decides how columns are
 * listed and how types map.
 */
package io.trino.plugin.greengagedb.metadata;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.trino.plugin.greengagedb.config.GreengageDbConfig;
import io.trino.plugin.greengagedb.config.GreengageDbSessionProperties;
import io.trino.plugin.jdbc.ColumnMapping;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.RemoteTableName;
import io.trino.plugin.jdbc.UnsupportedTypeHandling;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.SchemaTableName;
import io.trino.spi.connector.TableNotFoundException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static com.google.common.base.Verify.verify;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static io.trino.plugin.jdbc.TypeHandlingJdbcSessionProperties.getUnsupportedTypeHandling;
import static io.trino.plugin.jdbc.UnsupportedTypeHandling.IGNORE;
import static java.lang.String.format;
import static java.sql.DatabaseMetaData.columnNoNulls;
import static java.util.Locale.ENGLISH;
import static java.util.Objects.requireNonNull;

public final class GreengageColumnsReader
{
    /**
     * Opens the connection used for all catalog queries of one getColumns call; that connection is
     * closed when the call returns.
     */
    private final ConnectionFactory connectionFactory;
    /**
     * Supplies the JDBC column rows that drive the main loop; its result must expose COLUMN_NAME,
     * DATA_TYPE, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS, NULLABLE and REMARKS.
     */
    private final ColumnMetadataProvider columnMetadataProvider;

    public GreengageColumnsReader(ConnectionFactory connectionFactory, ColumnMetadataProvider columnMetadataProvider)
    {
        this.connectionFactory = requireNonNull(connectionFactory, "connectionFactory is null");
        this.columnMetadataProvider = requireNonNull(columnMetadataProvider, "columnMetadataProvider is null");
    }

    /**
     * Returns a map from column name to array dimensions, for array-typed columns only.
     * <p>
     * Queries {@code pg_attribute} directly to obtain the declared number of array
     * dimensions for each column (taken from {@code pg_attribute.attndims}, at least 1).
     */
    private static Map<String, Integer> getArrayColumnDimensions(Connection connection, RemoteTableName remoteTableName)
            throws SQLException
    {
        // Only columns whose type category is 'A' (array) are returned, so non-array columns are
        // absent from the map and get an empty dimension in their type handle.
        String sql = "" +
                "SELECT att.attname, greatest(att.attndims, 1) AS attndims " +
                "FROM pg_attribute att " +
                "  JOIN pg_type attyp ON att.atttypid = attyp.oid " +
                "  JOIN pg_class tbl ON tbl.oid = att.attrelid " +
                "  JOIN pg_namespace ns ON tbl.relnamespace = ns.oid " +
                "WHERE ns.nspname = ? AND tbl.relname = ? AND attyp.typcategory = 'A' ";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // An absent schema is bound as SQL NULL, and an equality test against NULL matches no
            // row, so the map comes back empty in that case.
            statement.setString(1, remoteTableName.getSchemaName().orElse(null));
            statement.setString(2, remoteTableName.getTableName());
            // Keys are the exact attname from the catalog; getColumns looks them up by the name
            // the metadata row reports, with no case folding.
            Map<String, Integer> arrayColumnDimensions = new HashMap<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    arrayColumnDimensions.put(resultSet.getString("attname"), resultSet.getInt("attndims"));
                }
            }
            return arrayColumnDimensions;
        }
    }

    /**
     * Returns a map from column name to its attnotnull flag, read from pg_attribute directly.
     * Dropped and system columns are excluded. Returns an empty map when the schema name is absent.
     */
    private static Map<String, Boolean> getColumnNotNullability(Connection connection, RemoteTableName remoteTableName)
            throws SQLException
    {
        if (remoteTableName.getSchemaName().isEmpty()) {
            return ImmutableMap.of();
        }
        String sql = "" +
                "SELECT att.attname, att.attnotnull " +
                "FROM pg_attribute att " +
                "  JOIN pg_class tbl ON tbl.oid = att.attrelid " +
                "  JOIN pg_namespace ns ON tbl.relnamespace = ns.oid " +
                "WHERE ns.nspname = ? AND tbl.relname = ? AND att.attnum > 0 AND NOT att.attisdropped";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // orElseThrow cannot fail here because the empty-schema case already returned above.
            statement.setString(1, remoteTableName.getSchemaName().orElseThrow());
            statement.setString(2, remoteTableName.getTableName());
            ImmutableMap.Builder<String, Boolean> notNullMap = ImmutableMap.builder();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    notNullMap.put(resultSet.getString("attname"), resultSet.getBoolean("attnotnull"));
                }
            }
            // buildOrThrow rejects a repeated attname with IllegalArgumentException instead of
            // keeping one of the values.
            return notNullMap.buildOrThrow();
        }
    }

    /**
     * getInt yields 0 for SQL NULL, so wasNull is checked to tell a missing COLUMN_SIZE or
     * DECIMAL_DIGITS from a real 0; a NULL DECIMAL_DIGITS becomes Optional.empty() rather than
     * Optional.of(0).
     */
    private static Optional<Integer> getInteger(ResultSet resultSet, String columnLabel)
            throws SQLException
    {
        int value = resultSet.getInt(columnLabel);
        if (resultSet.wasNull()) {
            return Optional.empty();
        }
        return Optional.of(value);
    }

    /**
     * Returns the supported columns in the order the metadata source yields them. Throws
     * TableNotFoundException when none is supported and wraps any SQLException in a JDBC_ERROR
     * TrinoException. An IllegalStateException for a null DATA_TYPE or a VerifyException from the
     * unsupported-type check is not caught here.
     */
    public List<JdbcColumnHandle> getColumns(ConnectorSession session, SchemaTableName schemaTableName, RemoteTableName remoteTableName, ColumnMappingProvider mappingProvider)
    {
        try (Connection connection = connectionFactory.openConnection(session)) {
            // Array dimensions are read only when the session maps arrays as arrays; otherwise
            // every type handle gets an empty dimension count.
            Map<String, Integer> arrayColumnDimensions = ImmutableMap.of();
            if (GreengageDbSessionProperties.getArrayMapping(session) == GreengageDbConfig.ArrayMapping.AS_ARRAY) {
                arrayColumnDimensions = getArrayColumnDimensions(connection, remoteTableName);
            }
            // Read once up front so the loop needs no extra query per column.
            Map<String, Boolean> columnNotNull = getColumnNotNullability(connection, remoteTableName);

            // try-with-resources closes the provider's result set, so the provider hands ownership
            // of it to this method.
            try (ResultSet resultSet = columnMetadataProvider.getColumns(remoteTableName, connection.getMetaData())) {
                int allColumns = 0;
                List<JdbcColumnHandle> columns = new ArrayList<>();
                while (resultSet.next()) {
                    // Counted before any skip, so the error message reports every row seen,
                    // including the row-id column and unsupported ones.
                    allColumns++;

                    String columnName = resultSet.getString("COLUMN_NAME");
                    // The row-id column is never exposed; the match ignores case, so
                    // __TRINO_ROW_ID is dropped too.
                    if ("__trino_row_id".equalsIgnoreCase(columnName)) {
                        continue;
                    }

                    // DATA_TYPE is mandatory and a null value aborts the whole call, while size
                    // and decimal digits stay optional.
                    JdbcTypeHandle typeHandle = new JdbcTypeHandle(
                            getInteger(resultSet, "DATA_TYPE").orElseThrow(() -> new IllegalStateException("DATA_TYPE is null")),
                            Optional.of(resultSet.getString("TYPE_NAME")),
                            getInteger(resultSet, "COLUMN_SIZE"),
                            getInteger(resultSet, "DECIMAL_DIGITS"),
                            Optional.ofNullable(arrayColumnDimensions.get(columnName)),
                            Optional.empty());

                    // An empty result means the type has no mapping, and the column is then left
                    // out.
                    Optional<ColumnMapping> columnMapping = mappingProvider.toColumnMapping(session, connection, typeHandle);
                    if (columnMapping.isPresent()) {
                        // The exact name is tried first, then its lower-case form, so a metadata
                        // name that differs only in case from the catalog name still finds its
                        // flag.
                        final Boolean notNull = Optional.ofNullable(columnNotNull.get(columnName))
                                .orElseGet(() -> columnNotNull.get(columnName.toLowerCase(ENGLISH)));
                        // The catalog flag wins when found; otherwise only an explicit
                        // columnNoNulls counts as NOT NULL, so columnNullableUnknown yields
                        // nullable. Example: attnotnull true gives nullable false whatever
                        // NULLABLE says.
                        boolean nullable = notNull != null ? !notNull : resultSet.getInt("NULLABLE") != columnNoNulls;
                        Optional<String> comment = Optional.ofNullable(resultSet.getString("REMARKS"));
                        columns.add(JdbcColumnHandle.builder()
                                .setColumnName(columnName)
                                .setJdbcTypeHandle(typeHandle)
                                .setColumnType(columnMapping.get().getType())
                                .setNullable(nullable)
                                .setComment(comment)
                                .build());
                    }
                    if (columnMapping.isEmpty()) {
                        UnsupportedTypeHandling unsupportedTypeHandling = getUnsupportedTypeHandling(session);
                        // Leaving a column out is allowed only when the session asks to ignore
                        // unsupported types; under any other setting a missing mapping fails the
                        // call with a VerifyException.
                        verify(unsupportedTypeHandling == IGNORE, "Unsupported type handling is set to %s, but toColumnMapping() returned empty for %s", unsupportedTypeHandling, typeHandle);
                    }
                }
                // Also reached when the metadata source returns no rows at all, in which case the
                // message reports 0 columns.
                if (columns.isEmpty()) {
                    throw new TableNotFoundException(
                            schemaTableName,
                            format("Table '%s' has no supported columns (all %s columns are not supported)", schemaTableName,
                                    allColumns));
                }
                return ImmutableList.copyOf(columns);
            }
        }
        catch (SQLException e) {
            // Covers failures of the connection, of both pg_attribute queries and of the metadata
            // reads alike.
            throw new TrinoException(JDBC_ERROR, e);
        }
    }

    @FunctionalInterface
    public interface ColumnMappingProvider
    {
        /**
         * Returns empty when the type is not supported; getColumns then requires the session's
         * unsupported-type handling to be IGNORE.
         */
        Optional<ColumnMapping> toColumnMapping(ConnectorSession session, Connection connection, JdbcTypeHandle typeHandle);
    }

    @FunctionalInterface
    public interface ColumnMetadataProvider
    {
        /**
         * The returned result set is closed by getColumns, not by the provider.
         */
        ResultSet getColumns(RemoteTableName remoteTableName, DatabaseMetaData metadata)
                throws SQLException;
    }
}
