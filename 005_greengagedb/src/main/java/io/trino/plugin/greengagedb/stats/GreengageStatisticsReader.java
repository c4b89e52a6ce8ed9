/*
 * Reads remote planner statistics through a connection opened per call. readTableRowCount reads
 * only the row estimate. readTableStatistics reads the estimate first, returns empty statistics if
 * there is none, and only then loads the column handles and reads pg_stats. Each pg_stats row is
 * matched to a handle by its exact column name and converted by toColumnStatistics.
 */
package io.trino.plugin.greengagedb.stats;

import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.RemoteTableName;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.statistics.ColumnStatistics;
import io.trino.spi.statistics.Estimate;
import io.trino.spi.statistics.TableStatistics;
import io.trino.spi.type.CharType;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;
import io.trino.spi.type.VarcharType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import static java.util.Objects.requireNonNull;

/**
 * Reads the planner statistics that ANALYZE leaves in the catalog: the row estimate from pg_class
 * and the per-column null fraction, distinct count and average width from pg_stats.
 */
public final class GreengageStatisticsReader
{
    /**
     * reltuples is a floating estimate; the schema and table names are bound as parameters rather
     * than spliced into the text.
     */
    private static final String ROW_COUNT_SQL = """
            SELECT c.reltuples
            FROM pg_catalog.pg_class c
            JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
            WHERE n.nspname = ? AND c.relname = ?
            """;
    /**
     * One row per analysed column; columns that were never analysed have no row here and so get no
     * column statistics.
     */
    private static final String COLUMN_STATISTICS_SQL = """
            SELECT attname, null_frac, n_distinct, avg_width
            FROM pg_catalog.pg_stats
            WHERE schemaname = ? AND tablename = ?
            """;

    private final ConnectionFactory connectionFactory;

    public GreengageStatisticsReader(ConnectionFactory connectionFactory)
    {
        this.connectionFactory = requireNonNull(connectionFactory, "connectionFactory is null");
    }

    /**
     * Empty when the table is not found or was never analysed (a negative estimate).
     */
    public Optional<Long> readTableRowCount(ConnectorSession session, JdbcTableHandle tableHandle)
            throws SQLException
    {
        try (Connection connection = connectionFactory.openConnection(session)) {
            // getRequiredNamedRelation requires the handle to refer to a named table rather than a
            // query.
            return readRowCount(connection, tableHandle.getRequiredNamedRelation().getRemoteTableName());
        }
    }

    public TableStatistics readTableStatistics(
            ConnectorSession session,
            JdbcTableHandle tableHandle,
            BiFunction<ConnectorSession, JdbcTableHandle, List<JdbcColumnHandle>> columnsLoader)
            throws SQLException
    {
        RemoteTableName remoteTableName = tableHandle.getRequiredNamedRelation().getRemoteTableName();
        try (Connection connection = connectionFactory.openConnection(session)) {
            Optional<Long> rowCount = readRowCount(connection, remoteTableName);
            // Without a row estimate no column statistics are built either, since distinct counts
            // and data sizes are scaled by it.
            if (rowCount.isEmpty()) {
                return TableStatistics.empty();
            }
            long rows = rowCount.get();
            TableStatistics.Builder statistics = TableStatistics.builder().setRowCount(Estimate.of(rows));
            // The column handles are loaded through the caller's function only after a row
            // estimate is known, and over the same session.
            List<JdbcColumnHandle> columns = columnsLoader.apply(session, tableHandle);
            try (PreparedStatement statement = connection.prepareStatement(COLUMN_STATISTICS_SQL)) {
                statement.setString(1, remoteTableName.getSchemaName().orElse(null));
                statement.setString(2, remoteTableName.getTableName());
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        String columnName = resultSet.getString("attname");
                        // A linear, case-sensitive search per row; pg_stats rows for columns
                        // absent from the handle list are skipped.
                        Optional<JdbcColumnHandle> column = columns.stream()
                                .filter(handle -> handle.getColumnName().equals(columnName))
                                .findFirst();
                        if (column.isPresent()) {
                            // Under JDBC, getDouble and getInt return 0 for SQL NULL, so a missing
                            // null_frac or avg_width becomes 0 here.
                            statistics.setColumnStatistics(column.get(), toColumnStatistics(
                                    column.get().getColumnType(),
                                    rows,
                                    resultSet.getDouble("null_frac"),
                                    resultSet.getDouble("n_distinct"),
                                    resultSet.getInt("avg_width")));
                        }
                    }
                }
            }
            return statistics.build();
        }
    }

    private static Optional<Long> readRowCount(Connection connection, RemoteTableName remoteTableName)
            throws SQLException
    {
        try (PreparedStatement statement = connection.prepareStatement(ROW_COUNT_SQL)) {
            statement.setString(1, remoteTableName.getSchemaName().orElse(null));
            statement.setString(2, remoteTableName.getTableName());
            try (ResultSet resultSet = statement.executeQuery()) {
                // A missing row and a negative estimate both mean there is no usable count.
                if (!resultSet.next() || resultSet.getDouble("reltuples") < 0) {
                    return Optional.empty();
                }
                // The estimate is truncated toward zero, so 1234.7 becomes 1234.
                return Optional.of((long) resultSet.getDouble("reltuples"));
            }
        }
    }

    /**
     * A negative n_distinct is a fraction of the row count, a positive one a count. The data size
     * is given only for variable-width types.
     */
    private static ColumnStatistics toColumnStatistics(Type type, long rows, double nullFraction, double distinct, int averageWidth)
    {
        // A negative value is scaled by the row count. For example, n_distinct -0.5 over 1000 rows
        // gives 500 distinct values, while 42 stays 42.
        double distinctValues = distinct < 0 ? -distinct * rows : distinct;
        ColumnStatistics.Builder builder = ColumnStatistics.builder()
                .setNullsFraction(Estimate.of(nullFraction))
                .setDistinctValuesCount(Estimate.of(distinctValues));
        // Only character and binary types get a data size. For example, avg_width 10, 1000 rows
        // and null fraction 0.2 give 10 × 1000 × 0.8 = 8000 bytes; the width and row count
        // multiply as long before the fraction is applied.
        if (type instanceof VarcharType || type instanceof CharType || type instanceof VarbinaryType) {
            builder.setDataSize(Estimate.of(averageWidth * rows * (1 - nullFraction)));
        }
        return builder.build();
    }
}
