/*
 * Reads one split by making the database push its rows to a gpfdist sink. Each call creates a
 * writable external table that points at the sink's URI and runs an INSERT that wraps the split's
 * SELECT into that table. It then drops the table and waits for the sink to drain. A per-call
 * ActiveReadContext is published in an AtomicReference and holds the live connection and
 * statement, so cancel() from another thread can abort the statement, close the connection and
 * drop the table. Flags in the context record a successful drop and let only one drop loop run at
 * a time. Any failure is handed to the sink and rethrown as a TrinoException.
 */
package io.trino.plugin.greengagedb.gpfdist.read;

import io.airlift.log.Logger;
import io.trino.plugin.greengagedb.client.GreengageDbClient;
import io.trino.plugin.greengagedb.config.GreengageDbGpfdistConfig;
import io.trino.plugin.greengagedb.gpfdist.server.GreengageDbGpfdistSink;
import io.trino.plugin.greengagedb.split.GreengageDbJdbcSplit;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.plugin.jdbc.QueryBuilder;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

public final class GreengageDbGpfdistReadOrchestrator
        implements GreengageDbGpfdistUnloader
{
    private static final Logger log = Logger.get(GreengageDbGpfdistReadOrchestrator.class);

    /**
     * The fallback drop tries up to 30 fresh connections and sleeps 1000 ms after each failed
     * attempt except the last. A table that can't be dropped is therefore given up on after about
     * 29 s of sleeping plus the attempts themselves, each DROP being capped at 5 s.
     */
    private static final int FALLBACK_DROP_ATTEMPTS = 30;
    private static final int DROP_STATEMENT_TIMEOUT_SECONDS = 5;
    private static final long FALLBACK_DROP_RETRY_DELAY_MILLIS = 1_000L;

    private final GreengageDbClient client;
    private final QueryBuilder queryBuilder;
    private final GreengageDbGpfdistReadSqlBuilder sqlBuilder;
    /**
     * Context of the read that execute is running, or null when idle; cancel reads it from another
     * thread. Only one slot exists, so a second concurrent execute on the same instance replaces
     * the first in it.
     */
    private final AtomicReference<ActiveReadContext> activeContext = new AtomicReference<>();

    public GreengageDbGpfdistReadOrchestrator(
            GreengageDbClient client,
            QueryBuilder queryBuilder,
            GreengageDbGpfdistConfig gpfdistConfig)
    {
        this.client = requireNonNull(client, "client is null");
        this.queryBuilder = requireNonNull(queryBuilder, "queryBuilder is null");
        this.sqlBuilder = new GreengageDbGpfdistReadSqlBuilder(
                client,
                requireNonNull(gpfdistConfig, "gpfdistConfig is null"));
    }

    @Override
    public void cancel()
    {
        // Does nothing when no read is active. Otherwise the context's cancel returns at once and
        // does the JDBC abort and the drop on daemon threads.
        ActiveReadContext context = activeContext.get();
        if (context != null) {
            context.cancel(client);
        }
    }

    @Override
    public void execute(
            ConnectorSession session,
            JdbcSplit split,
            JdbcTableHandle tableHandle,
            List<JdbcColumnHandle> columns,
            GreengageDbGpfdistSink sink,
            int statementTimeoutSeconds,
            long transferTimeoutSeconds)
    {
        long executeStart = System.nanoTime();
        // A fresh random name on every call keeps concurrent reads from sharing an external table.
        // The name is quoted, and schema-qualified when configured, before any SQL uses it.
        String qualifiedExternalTableName = sqlBuilder.qualifyExternalTableName(sqlBuilder.nextExternalTableName());
        ActiveReadContext context = new ActiveReadContext(session, qualifiedExternalTableName);
        // Published before the connection is opened, so a cancel that arrives early sets
        // cancelRequested. setConnection and setStatement then close whatever they are handed.
        activeContext.set(context);

        // A plain JdbcSplit carries no distribution columns, and the empty list yields DISTRIBUTED
        // RANDOMLY in the DDL.
        List<String> distributionColumns = split instanceof GreengageDbJdbcSplit greengageSplit
                ? greengageSplit.getDistributionColumns()
                : List.of();
        String createSql = sqlBuilder.buildCreateExternalTableSql(
                qualifiedExternalTableName,
                columns,
                sink.getUri(),
                distributionColumns);

        // The connection is closed by try-with-resources before the finally block runs, which is
        // why the final drop there must use fresh connections.
        try (Connection connection = client.getConnection(session)) {
            context.setConnection(connection);
            // The DDL and the INSERT write, so the connection must not be read-only. Autocommit
            // commits each statement on its own, so a separate fallback connection can see and
            // drop the table.
            connection.setReadOnly(false);
            connection.setAutoCommit(true);

            createExternalTable(connection, statementTimeoutSeconds, qualifiedExternalTableName, createSql, sink, context);

            // The split's SELECT, prefixed with INSERT INTO the external table; executing it sends
            // the rows to the sink's location.
            PreparedQuery insertQuery = sqlBuilder.buildUnloadInsertQuery(session, connection, split, tableHandle, columns, qualifiedExternalTableName);
            unloadIntoExternalTable(connection, session, statementTimeoutSeconds, qualifiedExternalTableName, insertQuery, context);

            // The table is dropped on the still-open primary connection before waiting on the
            // sink. The finally block tries again only if this drop did not succeed.
            context.dropBestEffort(client, connection, "after-unload");
            // Waits at most transferTimeoutSeconds. A timeout or a failed completion surfaces as
            // an exception handled by the generic catch below.
            finishTransfer(sink, transferTimeoutSeconds, qualifiedExternalTableName);

            long executeDone = System.nanoTime();
            log.info(
                    "gpfdist read pipeline for %s finished in %s ms",
                    qualifiedExternalTableName,
                    NANOSECONDS.toMillis(executeDone - executeStart));
        }
        catch (SQLException e) {
            // The sink is failed with the cause before rethrowing, and the TrinoException carries
            // the driver's message.
            sink.fail(e);
            throw new TrinoException(JDBC_ERROR, "gpfdist unload failed: " + e.getMessage(), e);
        }
        catch (Exception e) {
            sink.fail(e);
            String message = e.getMessage();
            // Exceptions such as TimeoutException can have no message, so the class name keeps the
            // error text non-empty.
            if (message == null || message.isBlank()) {
                message = e.getClass().getSimpleName();
            }
            throw new TrinoException(JDBC_ERROR, "gpfdist unload failed: " + message, e);
        }
        finally {
            // Passing null skips the primary connection and goes straight to fallback connections.
            // The call returns at once if the table was never marked created or was already
            // dropped.
            context.dropBestEffort(client, null, "execute-finally");
            // Clears the slot only if it still holds this call's context, leaving a newer read's
            // context in place.
            activeContext.compareAndSet(context, null);
        }
    }

    private void createExternalTable(
            Connection connection,
            int statementTimeoutSeconds,
            String qualifiedExternalTableName,
            String createSql,
            GreengageDbGpfdistSink sink,
            ActiveReadContext context)
            throws SQLException
    {
        try (Statement statement = connection.createStatement()) {
            // Registering the statement lets cancel abort the DDL while it runs. The finally block
            // clears it so a later cancel does not touch a closed statement.
            context.setStatement(statement);
            statement.setQueryTimeout(statementTimeoutSeconds);
            long createStart = System.nanoTime();
            log.info("gpfdist read create external table %s location=%s", qualifiedExternalTableName, sink.getUri());
            log.debug("gpfdist read external table DDL:\n%s", createSql);
            // Marked before executing so cleanup still attempts a drop if creation is interrupted
            context.markTableCreated();
            statement.execute(createSql);
            long createDone = System.nanoTime();
            log.debug(
                    "gpfdist read create external table %s done in %s ms",
                    qualifiedExternalTableName,
                    NANOSECONDS.toMillis(createDone - createStart));
        }
        finally {
            context.clearStatement();
        }
    }

    private void unloadIntoExternalTable(
            Connection connection,
            ConnectorSession session,
            int statementTimeoutSeconds,
            String qualifiedExternalTableName,
            PreparedQuery insertQuery,
            ActiveReadContext context)
            throws SQLException
    {
        log.debug("gpfdist read unload SQL:\n%s", insertQuery.query());
        // Goes through the shared QueryBuilder, so the split's bound parameters from the
        // PreparedQuery are set on the statement.
        try (PreparedStatement statement = queryBuilder.prepareStatement(client, session, connection, insertQuery, Optional.empty())) {
            context.setStatement(statement);
            statement.setQueryTimeout(statementTimeoutSeconds);
            long unloadStart = System.nanoTime();
            // The result is only logged; an INSERT is not expected to return rows.
            boolean hasResultSet = statement.execute();
            long unloadDone = System.nanoTime();
            log.info(
                    "gpfdist read unload into external %s finished in %s ms (hasResultSet=%s)",
                    qualifiedExternalTableName,
                    NANOSECONDS.toMillis(unloadDone - unloadStart),
                    hasResultSet);
        }
        finally {
            context.clearStatement();
        }
    }

    /**
     * finish() is called before the wait, and the wait is bounded by the completion future. get
     * throws TimeoutException after transferTimeoutSeconds and ExecutionException if the future
     * completed exceptionally.
     */
    private void finishTransfer(GreengageDbGpfdistSink sink, long transferTimeoutSeconds, String qualifiedExternalTableName)
            throws Exception
    {
        long transferWaitStart = System.nanoTime();
        log.info("gpfdist read transfer drain started for %s (timeout=%s s)", qualifiedExternalTableName, transferTimeoutSeconds);
        sink.finish();
        sink.getCompletionFuture().get(transferTimeoutSeconds, TimeUnit.SECONDS);
        long transferWaitDone = System.nanoTime();
        log.info(
                "gpfdist read transfer drain finished for %s in %s ms",
                qualifiedExternalTableName,
                NANOSECONDS.toMillis(transferWaitDone - transferWaitStart));
    }

    /**
     * IF EXISTS makes repeated drops from the unload, finally and cancel paths harmless. tableName
     * arrives already quoted from the SQL builder.
     */
    private static void dropExternalTable(Connection connection, String tableName)
            throws SQLException
    {
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(DROP_STATEMENT_TIMEOUT_SECONDS);
            long dropStart = System.nanoTime();
            statement.execute("DROP EXTERNAL TABLE IF EXISTS " + tableName);
            long dropDone = System.nanoTime();
            log.debug(
                    "gpfdist read drop external table %s in %s ms",
                    tableName,
                    NANOSECONDS.toMillis(dropDone - dropStart));
        }
    }

    /**
     * A null-tolerant close that only logs failures, so the cancel and cleanup paths never throw
     * from closing.
     */
    private static void closeStatement(Statement statement)
    {
        if (statement == null) {
            return;
        }
        try {
            statement.close();
        }
        catch (SQLException e) {
            log.debug(e, "Failed to close gpfdist read statement");
        }
    }

    private static void closeConnection(Connection connection)
    {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        }
        catch (SQLException e) {
            log.debug(e, "Failed to close gpfdist read connection");
        }
    }

    /**
     * State of one execute call, shared between the executing thread, the caller of cancel and the
     * daemon cleanup threads. Every mutable field is atomic for that reason.
     */
    private static final class ActiveReadContext
    {
        private final ConnectorSession session;
        private final String qualifiedExternalTableName;
        private final AtomicReference<Connection> connection = new AtomicReference<>();
        private final AtomicReference<Statement> statement = new AtomicReference<>();
        /**
         * tableCreated gates every drop, and dropSucceeded stops further attempts once one DROP
         * succeeds. cancelRequested makes the JDBC abort run once, and cleanupInProgress lets only
         * one drop loop run at a time.
         */
        private final AtomicBoolean tableCreated = new AtomicBoolean();
        private final AtomicBoolean dropSucceeded = new AtomicBoolean();
        private final AtomicBoolean cancelRequested = new AtomicBoolean();
        private final AtomicBoolean cleanupInProgress = new AtomicBoolean();

        private ActiveReadContext(ConnectorSession session, String qualifiedExternalTableName)
        {
            this.session = requireNonNull(session, "session is null");
            this.qualifiedExternalTableName = requireNonNull(qualifiedExternalTableName, "qualifiedExternalTableName is null");
        }

        private void markTableCreated()
        {
            tableCreated.set(true);
        }

        private void setConnection(Connection connection)
        {
            // If cancel ran before the connection existed, the connection is closed right away, so
            // the statements that follow fail instead of running.
            this.connection.set(requireNonNull(connection, "connection is null"));
            if (cancelRequested.get()) {
                closeConnection(connection);
            }
        }

        private void setStatement(Statement statement)
        {
            // A statement registered after a cancel is cancelled and closed at once. The execute
            // or DDL call then fails and goes through the normal error path.
            this.statement.set(requireNonNull(statement, "statement is null"));
            if (cancelRequested.get()) {
                cancelStatement(statement);
                closeStatement(statement);
            }
        }

        private void clearStatement()
        {
            this.statement.set(null);
        }

        private void cancel(GreengageDbClient client)
        {
            // Only the first cancel aborts JDBC work. getAndSet takes the statement out of the
            // slot, so the abort thread owns it.
            if (cancelRequested.compareAndSet(false, true)) {
                log.info("gpfdist read cancel requested for external table %s", qualifiedExternalTableName);
                Statement currentStatement = statement.getAndSet(null);
                Connection currentConnection = connection.get();
                // The cancel, close and connection close run on a daemon thread so that cancel()
                // does not block on the driver.
                startDaemonThread(
                        "greengagedb-gpfdist-read-jdbc-cancel",
                        () -> {
                            cancelStatement(currentStatement);
                            closeStatement(currentStatement);
                            closeConnection(currentConnection);
                        });
            }
            // A drop thread starts on every cancel call, not just the first. dropBestEffort
            // returns immediately if the table was not created, is already dropped, or another
            // drop loop is running.
            startDaemonThread(
                    "greengagedb-gpfdist-read-drop",
                    () -> dropBestEffort(client, null, "cancel"));
        }

        /**
         * Tries the primary connection when one is given, then up to FALLBACK_DROP_ATTEMPTS fresh
         * connections until a DROP succeeds. Example: the primary drop fails, fallback attempts 1
         * and 2 fail with a 1 s sleep after each, attempt 3 succeeds and the loop stops.
         */
        private void dropBestEffort(GreengageDbClient client, Connection primaryConnection, String reason)
        {
            if (!tableCreated.get() || dropSucceeded.get()) {
                return;
            }
            // A concurrent caller returns without waiting; the loop already running keeps retrying
            // on its own.
            if (!cleanupInProgress.compareAndSet(false, true)) {
                return;
            }
            // Clears the interrupt flag so that an interrupt carried in does not cut short
            // getConnection or the retry sleeps. The flag is restored in the finally block.
            boolean interruptedOnEntry = Thread.interrupted();
            boolean interruptedDuringRetry = false;
            try {
                if (primaryConnection != null) {
                    try {
                        log.info("gpfdist read drop external table %s reason=%s primary=true", qualifiedExternalTableName, reason);
                        dropExternalTable(primaryConnection, qualifiedExternalTableName);
                        dropSucceeded.set(true);
                    }
                    catch (SQLException e) {
                        log.warn(e, "gpfdist read drop external table %s reason=%s failed on primary connection; retrying with fallback connection", qualifiedExternalTableName, reason);
                    }
                }

                for (int attempt = 1; attempt <= FALLBACK_DROP_ATTEMPTS && !dropSucceeded.get(); attempt++) {
                    try (Connection fallbackConnection = client.getConnection(session)) {
                        // Each fallback connection gets the same writable, autocommit setup as the
                        // main connection.
                        fallbackConnection.setReadOnly(false);
                        fallbackConnection.setAutoCommit(true);
                        log.info(
                                "gpfdist read fallback drop external table %s reason=%s attempt=%s/%s",
                                qualifiedExternalTableName,
                                reason,
                                attempt,
                                FALLBACK_DROP_ATTEMPTS);
                        dropExternalTable(fallbackConnection, qualifiedExternalTableName);
                        dropSucceeded.set(true);
                    }
                    catch (SQLException e) {
                        log.warn(
                                e,
                                "gpfdist read fallback drop external table %s reason=%s attempt=%s/%s failed",
                                qualifiedExternalTableName,
                                reason,
                                attempt,
                                FALLBACK_DROP_ATTEMPTS);
                        // No sleep follows the last attempt. An interrupt during a sleep ends only
                        // that wait and is remembered, and the loop keeps retrying.
                        if (attempt < FALLBACK_DROP_ATTEMPTS) {
                            try {
                                Thread.sleep(FALLBACK_DROP_RETRY_DELAY_MILLIS);
                            }
                            catch (InterruptedException interruptedException) {
                                interruptedDuringRetry = true;
                            }
                        }
                    }
                }

                if (!dropSucceeded.get()) {
                    log.warn(
                            "gpfdist read external table %s was not dropped after %s fallback attempts (reason=%s)",
                            qualifiedExternalTableName,
                            FALLBACK_DROP_ATTEMPTS,
                            reason);
                }
            }
            finally {
                // Released before the interrupt is restored, so a later caller can run the loop
                // again if this one failed.
                cleanupInProgress.set(false);
                if (interruptedOnEntry || interruptedDuringRetry) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Asks the driver to abort a running statement; a null statement or a driver failure is
         * only logged.
         */
        private static void cancelStatement(Statement statement)
        {
            if (statement == null) {
                return;
            }
            try {
                statement.cancel();
            }
            catch (SQLException e) {
                log.debug(e, "Failed to cancel gpfdist read statement");
            }
        }

        /**
         * Daemon threads don't keep the JVM alive. Catching Throwable means a failing cleanup task
         * only logs a warning with its thread name.
         */
        private static void startDaemonThread(String name, Runnable runnable)
        {
            Thread thread = new Thread(() -> {
                try {
                    runnable.run();
                }
                catch (Throwable t) {
                    log.warn(t, "gpfdist read cleanup task %s failed", name);
                }
            });
            thread.setName(name);
            thread.setDaemon(true);
            thread.start();
        }
    }
}
