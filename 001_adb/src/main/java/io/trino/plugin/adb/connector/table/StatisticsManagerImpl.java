/*
 * Builds table statistics from two catalog queries on one connection. The row count is read first
 * because the column figures are derived from it. A negative or missing row count stops early with
 * empty statistics. Column rows are keyed by name and then matched to the requested column
 * handles. Columns with no row get no statistics, and only char and varchar columns keep a data
 * size. Any SQLException becomes a TrinoException with JDBC_ERROR.
 */
package io.trino.plugin.adb.connector.table;

import com.google.inject.Inject;

import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.RemoteTableName;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.statistics.ColumnStatistics;
import io.trino.spi.statistics.Estimate;
import io.trino.spi.statistics.TableStatistics;
import io.trino.spi.type.CharType;
import io.trino.spi.type.VarcharType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static java.util.Objects.requireNonNull;

/**
 * Table statistics from the database's own, as of the table's last ANALYZE: the row count from
 * pg_class and, per column, the null fraction, distinct count and average width from pg_stats.
 * A table never analyzed has no statistics.
 */
public class StatisticsManagerImpl
        implements StatisticsManager
{
    /**
     * The join on pg_namespace is needed because relname alone can repeat across schemas.
     */
    private static final String ROW_COUNT_QUERY = """
            SELECT c.reltuples
            FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
            WHERE n.nspname = ? AND c.relname = ?""";
    /**
     * In both queries, schema and table are bound as parameters rather than pasted into the query
     * text.
     */
    private static final String COLUMN_STATISTICS_QUERY = """
            SELECT attname, null_frac, n_distinct, avg_width
            FROM pg_catalog.pg_stats
            WHERE schemaname = ? AND tablename = ?""";

    private final ConnectionFactory connectionFactory;

    @Inject
    public StatisticsManagerImpl(ConnectionFactory connectionFactory)
    {
        this.connectionFactory = requireNonNull(connectionFactory, "connectionFactory is null");
    }

    @Override
    public TableStatistics getTableStatistics(ConnectorSession session, JdbcTableHandle tableHandle, List<JdbcColumnHandle> columns)
    {
        // Statistics describe whole tables, not queries or limited scans.
        if (!tableHandle.isNamedRelation() || tableHandle.getLimit().isPresent()) {
            return TableStatistics.empty();
        }
        RemoteTableName table = tableHandle.getRequiredNamedRelation().getRemoteTableName();
        // A table name without a schema is looked up in public.
        String schema = table.getSchemaName().orElse("public");
        try (Connection connection = connectionFactory.openConnection(session)) {
            // The -1 sentinel sends a missing pg_class row down the same empty-statistics path as
            // a negative reltuples.
            double rowCount = -1;
            try (PreparedStatement statement = connection.prepareStatement(ROW_COUNT_QUERY)) {
                statement.setString(1, schema);
                statement.setString(2, table.getTableName());
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        rowCount = resultSet.getDouble(1);
                    }
                }
            }
            if (rowCount < 0) {
                return TableStatistics.empty();
            }

            // If two rows share one attname, the later put replaces the earlier one.
            Map<String, ColumnStatistics> columnStatistics = new HashMap<>();
            try (PreparedStatement statement = connection.prepareStatement(COLUMN_STATISTICS_QUERY)) {
                statement.setString(1, schema);
                statement.setString(2, table.getTableName());
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        double nullsFraction = resultSet.getDouble("null_frac");
                        double distinct = resultSet.getDouble("n_distinct");
                        // a negative count is a fraction of the rows
                        double distinctCount = distinct >= 0 ? distinct : -distinct * rowCount;
                        // Example: n_distinct -0.5 with 100 rows gives 50 distinct values, while
                        // 10 stays 10. An avg_width of 3 with 100 rows and null_frac 0.25 gives 3
                        // times 100 times 0.75 = 225 bytes of data.
                        columnStatistics.put(resultSet.getString("attname"), ColumnStatistics.builder()
                                .setNullsFraction(Estimate.of(nullsFraction))
                                .setDistinctValuesCount(Estimate.of(distinctCount))
                                .setDataSize(Estimate.of(resultSet.getDouble("avg_width") * rowCount * (1 - nullsFraction)))
                                .build());
                    }
                }
            }

            // The row count is set even when no requested column has pg_stats data.
            TableStatistics.Builder builder = TableStatistics.builder().setRowCount(Estimate.of(rowCount));
            for (JdbcColumnHandle column : columns) {
                // The lookup is by exact name, so a handle whose name differs from attname, even
                // only in case, gets no column statistics.
                ColumnStatistics statistics = columnStatistics.get(column.getColumnName());
                if (statistics != null) {
                    // For other types the entry is rebuilt with only the nulls fraction and
                    // distinct count, which drops the data size.
                    boolean variableWidth = column.getColumnType() instanceof VarcharType || column.getColumnType() instanceof CharType;
                    builder.setColumnStatistics(column, variableWidth ? statistics : ColumnStatistics.builder()
                            .setNullsFraction(statistics.getNullsFraction())
                            .setDistinctValuesCount(statistics.getDistinctValuesCount())
                            .build());
                }
            }
            return builder.build();
        }
        catch (SQLException e) {
            // try-with-resources has already closed the connection when this runs; the message
            // names the table and carries the driver's message.
            throw new TrinoException(JDBC_ERROR, "Failed to read statistics of " + table + ": " + e.getMessage(), e);
        }
    }
}
