/*
 * Runs one unload over a single connection by issuing three statements in order: create the
 * writable external table, optionally set gpfdist_retry_timeout, then INSERT ... SELECT the source
 * rows into that table. The client, session, connection and both query factories come from the
 * parent executor, which decides when executeQueries runs. The insert needs the external table to
 * exist. The SET must run first on the same connection, so that the session setting is in force
 * when the insert executes.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.query;

import io.airlift.log.Logger;
import io.airlift.units.Duration;
import io.trino.plugin.adb.connector.AdbSqlClient;
import io.trino.plugin.adb.connector.protocol.gpfdist.AbstractDataTransferQueryExecutor;
import io.trino.plugin.adb.connector.protocol.gpfdist.Context;
import io.trino.plugin.adb.connector.protocol.gpfdist.CreateExternalTableQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.InsertDataQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistUnloadMetadata;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.spi.connector.ConnectorSession;

import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

public class GpfdistUnloadDataTransferQueryExecutor
        extends AbstractDataTransferQueryExecutor
{
    private static final Logger log = Logger.get(GpfdistUnloadDataTransferQueryExecutor.class);

    private final GpfdistUnloadMetadata unloadMetadata;
    /**
     * When empty, no SET statement is issued and the connection keeps whatever
     * gpfdist_retry_timeout it already has.
     */
    private final Optional<Duration> gpfdistRetryTimeout;

    public GpfdistUnloadDataTransferQueryExecutor(
            AdbSqlClient client,
            ConnectorSession session,
            ExecutorService executor,
            GpfdistUnloadMetadata unloadMetadata,
            Optional<Duration> gpfdistRetryTimeout,
            CreateExternalTableQueryFactory externalTableQueryFactory,
            InsertDataQueryFactory insertDataQueryFactory,
            Context context)
    {
        super(client, session, executor, externalTableQueryFactory, insertDataQueryFactory, context);
        this.unloadMetadata = unloadMetadata;
        this.gpfdistRetryTimeout = gpfdistRetryTimeout;
    }

    @Override
    protected void executeQueries()
            throws SQLException
    {
        createWritableExternalTable();
        setGpfdistRetryTimeoutIfNeeded();
        insertIntoExternalTable();
    }

    private void createWritableExternalTable()
            throws SQLException
    {
        String sql = externalTableQueryFactory.createQuery(unloadMetadata);
        client.execute(session, connection, sql);
        log.info("Executed create writable external table query: %s", sql);
    }

    private void setGpfdistRetryTimeoutIfNeeded()
            throws SQLException
    {
        if (gpfdistRetryTimeout.isPresent()) {
            // Truncated to whole seconds: 90.5s becomes 90, and anything under one second becomes
            // 0.
            long retryInSeconds = gpfdistRetryTimeout.get().toJavaTime().toSeconds();
            String query = String.format("SET gpfdist_retry_timeout TO %d", retryInSeconds);
            client.execute(session, connection, query);
            log.info("Executed set gpfdist retry timeout query: %s", query);
        }
    }

    private void insertIntoExternalTable()
            throws SQLException
    {
        PreparedQuery query = insertDataQueryFactory.create(session, connection, unloadMetadata);
        // Logged before execution as well as after, so the statement text is visible even when
        // execution throws.
        log.debug("Executing insert query: %s", query.query());
        client.executeAsPreparedStatement(session, connection, query);
        log.info("Executed insert into writable external table from source table query: %s", query.query());
    }
}
