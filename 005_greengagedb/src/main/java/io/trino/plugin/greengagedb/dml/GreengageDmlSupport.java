/*
 * Carries out row-level changes through callbacks supplied at construction. beginMerge checks that
 * merge is supported and that the target has a primary key, then creates staging tables for
 * inserted rows, for each update case and for deleted keys, and returns them in one merge handle.
 * After page sinks fill those tables, finishMerge opens one connection with auto-commit off,
 * applies deletes, updates and inserts to the target by joining on the primary key, keeps only
 * rows from the page sinks in pageSinkIds, and commits. Once that transaction ends, whether or not
 * it succeeded, the staging tables are dropped. finishMerge expects a handle that beginMerge
 * returned.
 */
package io.trino.plugin.greengagedb.dml;

import com.google.common.io.Closer;

import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcMergeTableHandle;
import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.RemoteTableName;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.RetryMode;
import io.trino.spi.connector.SchemaTableName;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static io.trino.spi.StandardErrorCode.NOT_SUPPORTED;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.joining;

/**
 * Row-level MERGE, UPDATE and DELETE through staging tables. The merge sink writes inserted rows,
 * deleted row keys and updated rows with their keys into staging tables; finishMerge applies them
 * to the target in one transaction and drops them.
 */
public final class GreengageDmlSupport
{
    private final ConnectionFactory connectionFactory;
    /**
     * Checked on each beginMerge call, so merge can be turned off without building a new instance.
     */
    private final BooleanSupplier supportsMerge;
    private final Function<RemoteTableName, String> quoteTable;
    private final Function<String, String> quoteIdentifier;
    private final Function<ConnectorSession, JdbcClient> clientProvider;
    private final InsertTableStarter beginInsertTable;
    private final UpdateTablesStarter beginUpdate;
    private final DeleteTableStarter beginDelete;
    /**
     * Drops the insert staging table; beginMerge registers it as a rollback action.
     */
    private final BiConsumer<ConnectorSession, JdbcOutputTableHandle> rollbackTemporaryTableCreation;
    private final SqlExecutor executor;
    /**
     * Used only in finishMerge, to drop each staging table once the transaction has ended.
     */
    private final TableDropper dropTable;
    /**
     * Builds a remote table holding the ids of the successful page sinks, which pageSinkFilter
     * joins against.
     */
    private final PageSinkIdsTableBuilder pageSinkIdsTableBuilder;

    public GreengageDmlSupport(
            ConnectionFactory connectionFactory,
            BooleanSupplier supportsMerge,
            Function<RemoteTableName, String> quoteTable,
            Function<String, String> quoteIdentifier,
            Function<ConnectorSession, JdbcClient> clientProvider,
            InsertTableStarter beginInsertTable,
            UpdateTablesStarter beginUpdate,
            DeleteTableStarter beginDelete,
            BiConsumer<ConnectorSession, JdbcOutputTableHandle> rollbackTemporaryTableCreation,
            SqlExecutor executor,
            TableDropper dropTable,
            PageSinkIdsTableBuilder pageSinkIdsTableBuilder)
    {
        this.connectionFactory = requireNonNull(connectionFactory, "connectionFactory is null");
        this.supportsMerge = requireNonNull(supportsMerge, "supportsMerge is null");
        this.quoteTable = requireNonNull(quoteTable, "quoteTable is null");
        this.quoteIdentifier = requireNonNull(quoteIdentifier, "quoteIdentifier is null");
        this.clientProvider = requireNonNull(clientProvider, "clientProvider is null");
        this.beginInsertTable = requireNonNull(beginInsertTable, "beginInsertTable is null");
        this.beginUpdate = requireNonNull(beginUpdate, "beginUpdate is null");
        this.beginDelete = requireNonNull(beginDelete, "beginDelete is null");
        this.rollbackTemporaryTableCreation = requireNonNull(rollbackTemporaryTableCreation, "rollbackTemporaryTableCreation is null");
        this.executor = requireNonNull(executor, "executor is null");
        this.dropTable = requireNonNull(dropTable, "dropTable is null");
        this.pageSinkIdsTableBuilder = requireNonNull(pageSinkIdsTableBuilder, "pageSinkIdsTableBuilder is null");
    }

    public JdbcMergeTableHandle beginMerge(
            ConnectorSession session,
            JdbcTableHandle handle,
            Map<Integer, Collection<ColumnHandle>> updateColumnHandles,
            Consumer<Runnable> rollbackActionCollector,
            RetryMode retryMode)
    {
        if (!supportsMerge.getAsBoolean()) {
            throw new TrinoException(NOT_SUPPORTED, "This connector does not support modifying table rows");
        }
        JdbcClient client = clientProvider.apply(session);
        SchemaTableName schemaTableName = handle.getRequiredNamedRelation().getSchemaTableName();
        RemoteTableName remoteTableName = handle.getRequiredNamedRelation().getRemoteTableName();
        List<JdbcColumnHandle> primaryKeys = client.getPrimaryKeys(session, remoteTableName);
        // Without a primary key, staged rows cannot be matched back to target rows, so the merge
        // is refused before any staging table exists.
        if (primaryKeys.isEmpty()) {
            throw new TrinoException(NOT_SUPPORTED, "The connector can not perform merge on the target table without primary keys");
        }
        List<JdbcColumnHandle> columns = client.getColumns(session, schemaTableName, remoteTableName);
        // The staging tables are created from a new handle that carries only the table's names.
        JdbcTableHandle plainTable = new JdbcTableHandle(schemaTableName, remoteTableName, Optional.empty());

        JdbcOutputTableHandle insertHandle = beginInsertTable.begin(session, plainTable, columns);
        // This rollback is registered before the update and delete staging tables are started, so
        // the insert staging table is dropped even if one of those starters fails. The starters
        // receive the same collector for their own cleanup.
        rollbackActionCollector.accept(() -> rollbackTemporaryTableCreation.accept(session, insertHandle));
        try {
            return new JdbcMergeTableHandle(
                    handle,
                    insertHandle,
                    beginUpdate.begin(session, plainTable, columns, primaryKeys, updateColumnHandles, rollbackActionCollector),
                    beginDelete.begin(session, plainTable, primaryKeys, rollbackActionCollector),
                    primaryKeys,
                    columns,
                    updateColumnHandles);
        }
        catch (SQLException e) {
            // Only the update starter declares SQLException; it is wrapped as a JDBC_ERROR.
            throw new TrinoException(JDBC_ERROR, e);
        }
    }

    /**
     * Deletes, then updates, then inserts, each from its staging table and only rows written by the
     * successful page sinks. Without staging tables (non-transactional merge and insert) the sink
     * already changed the target and nothing is left to do.
     */
    public void finishMerge(ConnectorSession session, JdbcMergeTableHandle handle, Set<Long> pageSinkIds)
    {
        JdbcOutputTableHandle insertHandle = handle.getOutputTableHandle();
        // The collected handles are exactly the tables to drop later. The insert handle counts
        // only when it has a temporary table name; otherwise its rows already went straight to the
        // target.
        List<JdbcOutputTableHandle> stagingHandles = new ArrayList<>(handle.getUpdateOutputTableHandle().values());
        handle.getDeleteOutputTableHandle().ifPresent(stagingHandles::add);
        if (insertHandle.getTemporaryTableName().isPresent()) {
            stagingHandles.add(insertHandle);
        }
        // With no staging table there is nothing to apply or drop, so no connection is opened.
        if (stagingHandles.isEmpty()) {
            return;
        }

        Closer closer = Closer.create();
        // Drops are registered before any SQL runs and executed in the finally block, so every
        // staging table is dropped whether the statements succeed or fail. The Closer runs its
        // actions in reverse order of registration, so anything registered later through
        // pageSinkFilter is closed first.
        stagingHandles.forEach(staging -> closer.register(() -> dropTable.drop(session, stagingTableName(staging), false)));
        String target = quoteTable.apply(handle.getTableHandle().getRequiredNamedRelation().getRemoteTableName());
        List<JdbcColumnHandle> keys = handle.getPrimaryKeys();
        try (Connection connection = connectionFactory.openConnection(session)) {
            // All statements below share this transaction, and the single commit makes their
            // changes visible together.
            connection.setAutoCommit(false);
            Optional<JdbcOutputTableHandle> delete = handle.getDeleteOutputTableHandle();
            if (delete.isPresent()) {
                // In the delete staging table, the key columns come first, one for each primary
                // key, matched by position.
                List<String> stagingKeys = delete.get().getColumnNames().subList(0, keys.size());
                // For a key id this produces DELETE FROM target AS t USING staging AS s WHERE t.id
                // = s.id, followed by the page-sink condition when there is one.
                executor.execute(session, connection, "DELETE FROM %s AS t USING %s AS s WHERE %s%s".formatted(
                        target,
                        stagingTable(delete.get()),
                        keyMatch(keys, stagingKeys),
                        pageSinkFilter(session, connection, delete.get(), pageSinkIds, closer, " AND ")));
            }
            for (JdbcOutputTableHandle update : handle.getUpdateOutputTableHandle().values()) {
                List<String> names = update.getColumnNames();
                // In an update staging table, the updated columns come first and the key columns
                // last. Worked example: with names [a, b, id] and one key, updatedCount is 2, so
                // the SET list is a = s.a, b = s.b and the rows match on t.id = s.id.
                int updatedCount = names.size() - keys.size();
                String assignments = names.subList(0, updatedCount).stream()
                        .map(name -> "%s = s.%s".formatted(quoteIdentifier.apply(name), quoteIdentifier.apply(name)))
                        .collect(joining(", "));
                executor.execute(session, connection, "UPDATE %s AS t SET %s FROM %s AS s WHERE %s%s".formatted(
                        target,
                        assignments,
                        stagingTable(update),
                        keyMatch(keys, names.subList(updatedCount, names.size())),
                        pageSinkFilter(session, connection, update, pageSinkIds, closer, " AND ")));
            }
            if (insertHandle.getTemporaryTableName().isPresent()) {
                // The insert staging table uses the target's column names, so the same quoted list
                // serves both as the INSERT target list and as the SELECT list.
                String columns = insertHandle.getColumnNames().stream().map(quoteIdentifier).collect(joining(", "));
                executor.execute(session, connection, "INSERT INTO %s (%s) SELECT %s FROM %s AS s%s".formatted(
                        target,
                        columns,
                        columns,
                        stagingTable(insertHandle),
                        pageSinkFilter(session, connection, insertHandle, pageSinkIds, closer, " WHERE ")));
            }
            connection.commit();
        }
        catch (SQLException e) {
            // An SQL failure in any statement skips the commit and surfaces as JDBC_ERROR; the
            // finally block still drops the staging tables.
            throw new TrinoException(JDBC_ERROR, e);
        }
        finally {
            try {
                closer.close();
            }
            catch (IOException e) {
                // A failure while dropping is reported as JDBC_ERROR. If the body has already
                // thrown, this exception replaces that one.
                throw new TrinoException(JDBC_ERROR, e);
            }
        }
    }

    private String stagingTable(JdbcOutputTableHandle handle)
    {
        return quoteTable.apply(stagingTableName(handle));
    }

    /**
     * Builds the staging table's name in the target's catalog and schema. It throws if the handle
     * has no temporary table name; finishMerge adds the insert handle to the staging list only
     * when it has one.
     */
    private static RemoteTableName stagingTableName(JdbcOutputTableHandle handle)
    {
        RemoteTableName target = handle.getRemoteTableName();
        return new RemoteTableName(target.getCatalogName(), target.getSchemaName(), handle.getTemporaryTableName().orElseThrow());
    }

    /**
     * Row locators kept as text in the staging table, such as ctid, are cast back to their remote
     * type.
     */
    private String keyMatch(List<JdbcColumnHandle> keys, List<String> stagingKeys)
    {
        // keys and stagingKeys are paired by index, so stagingKeys must have at least as many
        // entries as keys. Example: keys id and ctid (type tid) give t.id = s.id AND t.ctid =
        // CAST(s.ctid AS tid), with each name quoted by quoteIdentifier.
        List<String> conditions = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            JdbcColumnHandle key = keys.get(i);
            String stagingValue = "s." + quoteIdentifier.apply(stagingKeys.get(i));
            if (key.getJdbcTypeHandle().jdbcTypeName().filter("tid"::equals).isPresent()) {
                stagingValue = "CAST(%s AS tid)".formatted(stagingValue);
            }
            conditions.add("t.%s = %s".formatted(quoteIdentifier.apply(key.getColumnName()), stagingValue));
        }
        return String.join(" AND ", conditions);
    }

    private String pageSinkFilter(ConnectorSession session, Connection connection, JdbcOutputTableHandle handle, Set<Long> pageSinkIds, Closer closer, String prefix)
            throws SQLException
    {
        // A handle without a page-sink id column gets no filter, so every row in its staging table
        // is applied.
        if (handle.getPageSinkIdColumnName().isEmpty()) {
            return "";
        }
        // The Closer is handed to the builder along with the connection that runs the statements.
        RemoteTableName pageSinkTable = pageSinkIdsTableBuilder.build(session, connection, handle, pageSinkIds, closer);
        String column = quoteIdentifier.apply(handle.getPageSinkIdColumnName().get());
        // The prefix is " AND " after the key match of DELETE and UPDATE, and " WHERE " for
        // INSERT, which has no other condition.
        return "%sEXISTS (SELECT 1 FROM %s page_sink_table WHERE page_sink_table.%s = s.%s)".formatted(prefix, quoteTable.apply(pageSinkTable), column, column);
    }

    /**
     * Creates the insert staging table, or returns a handle without a temporary table name when
     * rows should go straight to the target.
     */
    @FunctionalInterface
    public interface InsertTableStarter
    {
        JdbcOutputTableHandle begin(ConnectorSession session, JdbcTableHandle tableHandle, List<JdbcColumnHandle> columns);
    }

    /**
     * Creates one update staging table per key of updateColumnHandles; finishMerge expects its
     * columns to be the updated columns followed by the keys.
     */
    @FunctionalInterface
    public interface UpdateTablesStarter
    {
        Map<Integer, JdbcOutputTableHandle> begin(
                ConnectorSession session,
                JdbcTableHandle tableHandle,
                List<JdbcColumnHandle> columns,
                List<JdbcColumnHandle> primaryKeys,
                Map<Integer, Collection<ColumnHandle>> updateColumnHandles,
                Consumer<Runnable> rollbackActionCollector)
                throws SQLException;
    }

    /**
     * Returns the delete staging table, whose leading columns are the keys, or empty when no
     * deletes are staged.
     */
    @FunctionalInterface
    public interface DeleteTableStarter
    {
        Optional<JdbcOutputTableHandle> begin(ConnectorSession session, ConnectorTableHandle tableHandle, List<JdbcColumnHandle> primaryKeys, Consumer<Runnable> rollbackActionCollector);
    }

    /**
     * Runs one statement on the connection of the current transaction.
     */
    @FunctionalInterface
    public interface SqlExecutor
    {
        void execute(ConnectorSession session, Connection connection, String sql)
                throws SQLException;
    }

    /**
     * The final argument is passed as false for every staging table.
     */
    @FunctionalInterface
    public interface TableDropper
    {
        void drop(ConnectorSession session, RemoteTableName remoteTableName, boolean cascade);
    }

    @FunctionalInterface
    public interface PageSinkIdsTableBuilder
    {
        RemoteTableName build(ConnectorSession session, Connection connection, JdbcOutputTableHandle handle, Set<Long> pageSinkIds, Closer closer)
                throws SQLException;
    }
}
