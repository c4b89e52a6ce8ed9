/*
 * Runs one gpfdist-backed insert into a Greengage table. execute() resolves the stream location
 * for a page sink and creates a temporary readable external table over that stream. It then runs
 * INSERT ... SELECT with casts from the external table into the target or staging table, and drops
 * the external table afterwards. While execute() runs, per-session-key maps hold its cancellation
 * controller and drop context, so cancel() on another thread can stop the statement and drop the
 * table over its own connection. Drops that fail are retried on fresh connections, and logPlan()
 * only logs and optionally probes the gpfdist health endpoint.
 */
package io.trino.plugin.greengagedb.gpfdist.write;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.greengagedb.client.GreengageDbClient;
import io.trino.plugin.greengagedb.client.sink.GreengageDbGpfdistPageSink;
import io.trino.plugin.greengagedb.config.GreengageDbGpfdistConfig;
import io.trino.plugin.greengagedb.gpfdist.stream.SessionKey;
import io.trino.plugin.greengagedb.gpfdist.stream.StreamingLocation;
import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.plugin.jdbc.RemoteTableName;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.type.Type;

import java.net.HttpURLConnection;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class GreengageDbGpfdistInsertOrchestrator {

    private static final Logger log = Logger.get(GreengageDbGpfdistInsertOrchestrator.class);
    /**
     * With 10 attempts and a 200 ms sleep between failed ones, a fallback drop waits at most 9 ×
     * 200 = 1800 ms in sleeps, plus connection and statement time.
     */
    private static final int FALLBACK_DROP_MAX_ATTEMPTS = 10;
    private static final long FALLBACK_DROP_RETRY_DELAY_MILLIS = 200L;

    private final GreengageDbClient client;
    private final GreengageDbGpfdistConfig gpfdistConfig;
    private final GreengageDbGpfdistLocator locator;
    /**
     * Entries are put when execute() starts and removed in its final finally. The two-argument
     * remove only removes this run's own entry, so a newer run under the same key keeps its entry.
     */
    private final Map<SessionKey, GreengageDbGpfdistInsertCancellationController> activeInsertCancellations = new ConcurrentHashMap<>();
    private final Map<SessionKey, ActiveExternalDropContext> activeExternalDropContexts = new ConcurrentHashMap<>();

    @Inject
    public GreengageDbGpfdistInsertOrchestrator(
            GreengageDbClient client,
            GreengageDbGpfdistConfig gpfdistConfig,
            GreengageDbGpfdistLocator locator) {
        this.client = Objects.requireNonNull(client, "client is null");
        this.gpfdistConfig = Objects.requireNonNull(gpfdistConfig, "gpfdistConfig is null");
        this.locator = Objects.requireNonNull(locator, "locator is null");
    }

    private static String temporaryExternalTableName() {
        // 11-character prefix plus 32 hex digits gives a 43-character name of lowercase letters,
        // digits and underscores, so quoting never has to double anything.
        return "ext_stream_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static String quote(String ident) {
        return "\"" + ident.replace("\"", "\"\"") + "\"";
    }

    private static void dropExternal(Connection connection, String qualifiedName) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            log.debug("gpfdist insert drop external table %s", qualifiedName);
            // IF EXISTS keeps the drop harmless when creation failed or the table is already gone,
            // which lets execute() and cancel() both attempt it.
            stmt.execute("DROP EXTERNAL TABLE IF EXISTS " + qualifiedName);
        }
    }

    /**
     * Stops the running statement first, then drops the external table over a fresh connection on
     * the caller's thread, which can block through the fallback retries. The drop context's flag
     * limits that drop to the first cancel of a run.
     */
    public void cancel(SessionKey sessionKey) {
        GreengageDbGpfdistInsertCancellationController cancellationController = activeInsertCancellations.get(sessionKey);
        if (cancellationController != null) {
            log.info("gpfdist insert cancel requested for %s", sessionKey);
            cancellationController.cancel();
        }
        else {
            log.debug("gpfdist insert cancel requested for %s but no active statement tracked", sessionKey);
        }

        ActiveExternalDropContext dropContext = activeExternalDropContexts.get(sessionKey);
        if (dropContext == null) {
            log.debug("gpfdist insert cancel cleanup skipped for %s (no active external table tracked)", sessionKey);
            return;
        }
        if (!dropContext.markCancelCleanupRequested()) {
            log.debug("gpfdist insert cancel cleanup already requested for %s external=%s", sessionKey, dropContext.qualifiedExternalName());
            return;
        }

        log.info("gpfdist insert cancel cleanup requested for %s external=%s", sessionKey, dropContext.qualifiedExternalName());
        dropExternalViaFallback(dropContext.session(), dropContext.qualifiedExternalName(), sessionKey, "cancel");
    }

    private static void logHealthInner(URI streamUri) {
        URI health = streamUri.resolve("/health");
        log.debug("Checking gpfdist URL health: %s", health);
        try {
            HttpURLConnection connection = (HttpURLConnection) health.toURL().openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            // A HEAD request with 1 s connect and read timeouts; refused connections and other
            // errors are caught below and logged as unavailable rather than thrown.
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code >= 200 && code < 300) {
                log.info("gpfdist URL available: %s", health);
            }
            else {
                log.warn("gpfdist URL unavailable: %s (status=%s)", health, code);
            }
        }
        catch (Exception e) {
            log.warn(e, "gpfdist URL unavailable: %s", health);
        }
    }

    public void execute(ConnectorSession session,
                        JdbcOutputTableHandle outputHandle,
                        GreengageDbGpfdistPageSink sink) {

        final long start = System.nanoTime();
        // setQueryTimeout takes whole seconds as an int, so the configured duration is rounded to
        // seconds here.
        final int statementTimeoutSeconds = (int) gpfdistConfig.getStatementTimeout().roundTo(TimeUnit.SECONDS);

        StreamingLocation location = locator.build(sink);
        String extTableName = temporaryExternalTableName();
        String qualifiedExt = qualifyExternalTableName(extTableName);
        List<String> columnNames = outputHandle.getColumnNames();
        SessionKey sessionKey = sink.getSessionKey();
        // The session key string is used only in the controller's log messages.
        GreengageDbGpfdistInsertCancellationController cancellationController =
                new GreengageDbGpfdistInsertCancellationController(sessionKey.toString());

        String createSql = GreengageDbGpfdistDdl.buildCreateExternalTableSql(
                qualifiedExt,
                columnNames,
                location,
                sink.getCsvOptions());

        String insertSql = buildInsertSql(session, outputHandle, qualifiedExt, columnNames, sink.getColumnTypes(), sink.getConnectorPageSinkId().getId());
        ActiveExternalDropContext dropContext = new ActiveExternalDropContext(session, qualifiedExt);
        // Registered before the connection is opened. A cancel that arrives during getConnection
        // still sets the controller's flag, and trackConnection then closes the new connection at
        // once.
        activeInsertCancellations.put(sessionKey, cancellationController);
        activeExternalDropContexts.put(sessionKey, dropContext);

        try (Connection connection = client.getConnection(session)) {
            cancellationController.trackConnection(connection);

            log.debug("gpfdist insert create external table %s location=%s csvopt=%s", qualifiedExt, location.uri(), location.csvOptHeader());
            log.debug("gpfdist insert session %s target=%s timeout=%s s", sessionKey, outputHandle.getRemoteTableName(), statementTimeoutSeconds);
            log.debug("gpfdist insert external table DDL: %s", createSql);
            log.debug("gpfdist insert SQL: %s", insertSql);

            long createStart;
            long createDone;
            try {
                createStart = System.nanoTime();
                // The DDL statement is tracked too, so a cancel can abort the create as well as
                // the insert.
                try (Statement create = connection.createStatement()) {
                    cancellationController.trackStatement(create);
                    create.setQueryTimeout(statementTimeoutSeconds);
                    create.execute(createSql);
                }
                finally {
                    // Cleared as soon as the create finishes, so a cancel between the two
                    // statements does not target the closed create statement.
                    cancellationController.clearStatement();
                }
                createDone = System.nanoTime();

                log.debug("gpfdist insert create external table %s done in %s ms",
                        qualifiedExt, (createDone - createStart) / 1_000_000);

                try (PreparedStatement insert = connection.prepareStatement(insertSql)) {
                    cancellationController.trackStatement(insert);
                    insert.setQueryTimeout(statementTimeoutSeconds);
                    log.debug("gpfdist insert into %s using external %s", outputHandle.getRemoteTableName(), qualifiedExt);

                    long insertStart = System.nanoTime();
                    // Blocks until the database has read the external table, and so the gpfdist
                    // stream, to its end, or until the timeout or a cancel stops it.
                    int insertedRows = insert.executeUpdate();
                    long insertDone = System.nanoTime();

                    log.debug("gpfdist insert into %s from %s inserted=%s rows in %s ms",
                            outputHandle.getRemoteTableName(), qualifiedExt,
                            insertedRows, (insertDone - insertStart) / 1_000_000);

                    log.debug("gpfdist insert timings: create=%s ms insert=%s ms total=%s ms",
                            (createDone - createStart) / 1_000_000,
                            (insertDone - insertStart) / 1_000_000,
                            (insertDone - start) / 1_000_000);
                }
            }
            finally {
                // Clears the insert statement before dropping, so a late cancel does not act on
                // it. The drop runs whether the create and insert succeeded or failed, and it
                // never throws, so an earlier SQLException still propagates.
                cancellationController.clearStatement();
                dropExternalBestEffort(session, qualifiedExt, connection, sessionKey);
            }
        }
        catch (SQLException e) {
            // For example, a message "canceling statement" becomes "gpfdist insert failed:
            // canceling statement"; a null or blank message gives just the prefix.
            String message = e.getMessage();
            if (message == null || message.isBlank()) {
                message = "gpfdist insert failed";
            }
            else {
                message = "gpfdist insert failed: " + message;
            }
            throw new TrinoException(StandardErrorCode.GENERIC_INTERNAL_ERROR, message, e);
        }
        finally {
            // Clearing both slots here, even after a failed getConnection, leaves the controller
            // holding no JDBC objects once it is removed from the map.
            cancellationController.clearStatement();
            cancellationController.clearConnection();
            activeInsertCancellations.remove(sessionKey, cancellationController);
            activeExternalDropContexts.remove(sessionKey, dropContext);
        }
    }

    public void logPlan(ConnectorSession session,
                        JdbcOutputTableHandle outputHandle,
                        GreengageDbGpfdistPageSink sink) {
        try {
            StreamingLocation location = locator.build(sink);
            log.debug("gpfdist insert plan: sessionKey=%s location=%s csvopt=%s target=%s columns=%s",
                    sink.getSessionKey(),
                    location.uri(),
                    location.csvOptHeader(),
                    outputHandle.getRemoteTableName(),
                    outputHandle.getColumnNames());

            // The health probe runs only when gpfdist is enabled and health logging is configured;
            // any failure in planning is logged as a warning and never thrown.
            if (gpfdistConfig.isEnabled() && gpfdistConfig.isLogHealth()) {
                logHealth(location.uri());
            }

            log.debug("gpfdist insert SQL/DDL are logged at execute() with the actual external table name");
        }
        catch (Exception e) {
            log.warn(e, "Failed to log gpfdist insert plan");
        }
    }

    private void logHealth(URI streamUri) {
        try {
            logHealthInner(streamUri);
        }
        catch (Exception e) {
            logHealthInner(URI.create("%s://0.0.0.0:%s".formatted(streamUri.getScheme(), streamUri.getPort())));
        }
    }

    private String buildInsertSql(ConnectorSession session,
                                  JdbcOutputTableHandle outputHandle,
                                  String extTable,
                                  List<String> columnNames,
                                  List<Type> columnTypes,
                                  long pageSinkId) {
        // Rows go to the staging table when the insert or CREATE TABLE AS has one; it is moved to
        // the target when the write commits.
        RemoteTableName remoteTableName = outputHandle.getRemoteTableName();
        // A staging table is placed in the target's catalog and schema, and the client handles
        // quoting of the whole remote name.
        String target = client.quoted(outputHandle.getTemporaryTableName()
                .map(temporaryTable -> new RemoteTableName(remoteTableName.getCatalogName(), remoteTableName.getSchemaName(), temporaryTable))
                .orElse(remoteTableName));

        String cols = columnNames.stream().map(GreengageDbGpfdistInsertOrchestrator::quote)
                .collect(Collectors.joining(", "));

        String select = buildCastSelect(session, columnNames, columnTypes);
        // A staging table with a page sink id column keeps only the rows of committed sinks.
        if (outputHandle.getPageSinkIdColumnName().isPresent()) {
            cols += ", " + quote(outputHandle.getPageSinkIdColumnName().get());
            // The sink id is appended as a numeric literal, so every row of this insert carries
            // the same value.
            select += ", " + pageSinkId;
        }

        // For example: INSERT INTO target ("a", "b") SELECT CAST("a" AS integer), CAST("b" AS
        // varchar) FROM "ext_stream_…", with the types taken from the client's write mappings.
        return "INSERT INTO " + target + " (" + cols + ") SELECT " + select + " FROM " + extTable;
    }

    private String buildCastSelect(ConnectorSession session, List<String> columnNames, List<Type> columnTypes) {
        List<String> selects = new ArrayList<>(columnNames.size());
        // columnTypes must be parallel to columnNames and at least as long, since the type at each
        // index is read for the name at that index.
        for (int i = 0; i < columnNames.size(); i++) {
            String name = quote(columnNames.get(i));
            String dataType = client.toWriteMapping(session, columnTypes.get(i)).getDataType();
            selects.add("CAST(" + name + " AS " + dataType + ")");
        }
        return String.join(", ", selects);
    }

    private String qualifyExternalTableName(String name) {
        // With schema x configured this gives "x"."ext_stream_…"; without one the name stays
        // unqualified and the connection's schema lookup decides where it lives.
        return gpfdistConfig.getExternalTableSchema()
                .map(schema -> quote(schema) + "." + quote(name))
                .orElseGet(() -> quote(name));
    }

    private void dropExternalBestEffort(ConnectorSession session, String qualifiedName, Connection connection, SessionKey sessionKey) {
        long dropStart = System.nanoTime();
        try {
            dropExternal(connection, qualifiedName);
            long dropDone = System.nanoTime();
            log.debug("gpfdist insert drop external %s for %s in %s ms", qualifiedName, sessionKey, (dropDone - dropStart) / 1_000_000);
        }
        catch (SQLException primaryError) {
            log.warn(primaryError,
                    "gpfdist insert drop external %s for %s failed on primary connection; retrying with fallback connection",
                    qualifiedName,
                    sessionKey);
            // A fresh connection is used because the insert connection may be broken or closed by
            // a cancel.
            dropExternalViaFallback(session, qualifiedName, sessionKey, "primary");
        }
    }

    private void dropExternalViaFallback(ConnectorSession session, String qualifiedName, SessionKey sessionKey, String reason) {
        long dropStart = System.nanoTime();
        // Clear the interrupt flag while retrying so connections can be opened; it is restored before leaving
        boolean interruptedOnEntry = Thread.interrupted();
        boolean interruptedDuringRetry = false;
        Exception lastError = null;
        // Each attempt opens its own connection; the first success restores any interrupt and
        // returns.
        for (int attempt = 1; attempt <= FALLBACK_DROP_MAX_ATTEMPTS; attempt++) {
            try (Connection fallbackConnection = client.getConnection(session)) {
                dropExternal(fallbackConnection, qualifiedName);
                long dropDone = System.nanoTime();
                log.info("gpfdist insert drop external %s for %s succeeded via fallback attempt %s/%s in %s ms (reason=%s)",
                        qualifiedName,
                        sessionKey,
                        attempt,
                        FALLBACK_DROP_MAX_ATTEMPTS,
                        (dropDone - dropStart) / 1_000_000,
                        reason);
                if (interruptedOnEntry || interruptedDuringRetry) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            catch (Exception fallbackError) {
                lastError = fallbackError;
                log.warn(fallbackError,
                        "gpfdist insert drop external %s for %s failed on fallback attempt %s/%s (reason=%s)",
                        qualifiedName,
                        sessionKey,
                        attempt,
                        FALLBACK_DROP_MAX_ATTEMPTS,
                        reason);
                if (attempt < FALLBACK_DROP_MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(FALLBACK_DROP_RETRY_DELAY_MILLIS);
                    }
                    catch (InterruptedException interruptedException) {
                        // The interrupt is only remembered; the loop goes on to the next attempt,
                        // and the flag is restored when the method exits.
                        interruptedDuringRetry = true;
                    }
                }
            }
        }

        if (interruptedOnEntry || interruptedDuringRetry) {
            Thread.currentThread().interrupt();
        }

        // With at least one attempt made, reaching this point means every attempt failed; the
        // failure is logged, not thrown, so cleanup never masks the caller's own error.
        if (lastError != null) {
            log.warn(lastError,
                    "gpfdist insert drop external %s for %s failed after %s fallback attempts (reason=%s)",
                    qualifiedName,
                    sessionKey,
                    FALLBACK_DROP_MAX_ATTEMPTS,
                    reason);
        }
    }

    /**
     * Holds the session and qualified name that cancel() needs to drop the table over its own
     * connection. The flag makes the cancel-triggered drop happen at most once per execute() run.
     */
    private static class ActiveExternalDropContext {
        private final ConnectorSession session;
        private final String qualifiedExternalName;
        private final AtomicBoolean cancelCleanupRequested = new AtomicBoolean();

        private ActiveExternalDropContext(ConnectorSession session, String qualifiedExternalName) {
            this.session = Objects.requireNonNull(session, "session is null");
            this.qualifiedExternalName = Objects.requireNonNull(qualifiedExternalName, "qualifiedExternalName is null");
        }

        public ConnectorSession session() {
            return session;
        }

        public String qualifiedExternalName() {
            return qualifiedExternalName;
        }

        public boolean markCancelCleanupRequested() {
            return cancelCleanupRequested.compareAndSet(false, true);
        }
    }
}
