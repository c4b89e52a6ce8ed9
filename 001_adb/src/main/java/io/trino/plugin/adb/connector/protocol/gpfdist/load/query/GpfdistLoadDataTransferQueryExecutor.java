/*
 * Runs the database side of one load: first it creates the readable external table described by
 * the load metadata, then it inserts from that table into the target table. Both statements use
 * the session and connection held by the base executor. An SQLException from either step ends the
 * sequence and is thrown to the base class's caller.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.load.query;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.AdbSqlClient;
import io.trino.plugin.adb.connector.protocol.gpfdist.AbstractDataTransferQueryExecutor;
import io.trino.plugin.adb.connector.protocol.gpfdist.Context;
import io.trino.plugin.adb.connector.protocol.gpfdist.CreateExternalTableQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.InsertDataQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistLoadMetadata;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.spi.connector.ConnectorSession;

import java.sql.SQLException;
import java.util.concurrent.ExecutorService;

public class GpfdistLoadDataTransferQueryExecutor
        extends AbstractDataTransferQueryExecutor
{
    private static final Logger log = Logger.get(GpfdistLoadDataTransferQueryExecutor.class);

    private final GpfdistLoadMetadata loadMetadata;

    public GpfdistLoadDataTransferQueryExecutor(AdbSqlClient client,
                                                ConnectorSession session,
                                                ExecutorService executor,
                                                GpfdistLoadMetadata loadMetadata,
                                                CreateExternalTableQueryFactory externalTableQueryFactory,
                                                InsertDataQueryFactory insertDataQueryFactory,
                                                Context context)
    {
        super(client, session, executor, externalTableQueryFactory, insertDataQueryFactory, context);
        this.loadMetadata = loadMetadata;
    }

    @Override
    protected void executeQueries()
            throws SQLException
    {
        // Create must come first, because the insert selects from the external table and would
        // find no such relation if run before it.
        createReadableExternalTable();
        insertFromExternalTable();
    }

    private void createReadableExternalTable()
            throws SQLException
    {
        final String sql = externalTableQueryFactory.createQuery(loadMetadata);
        // Executed as plain SQL with no parameters; the statement is logged only after it
        // succeeds, so a failed create leaves no info entry.
        client.execute(session, connection, sql);
        log.info("Executed create readable external table query: %s", sql);
    }

    private void insertFromExternalTable()
            throws SQLException
    {
        // The query is built here, on the live connection, because the factory may append the page
        // sink id column and its value to the column lists.
        final PreparedQuery query = insertDataQueryFactory.create(session, connection, loadMetadata);
        log.debug("Executing insert query: %s", query.query());
        // Runs through the prepared-statement path, binding whatever parameters the factory
        // supplied with the query.
        client.executeAsPreparedStatement(session, connection, query);
        log.info("Executed insert into target table from external table query: %s", query.query());
    }
}
