/*
 * Runs a parallel retrieve cursor query on one connection and spreads the reading of its segment
 * endpoints over a separate executor. execute() opens the connection with auto-commit off and
 * declares the cursor over the split's select query. retrieveSegmentsData() then asks the server
 * for the cursor's endpoints and hands them, with column mappings and table type info, to a
 * GpCursorRetrieveDataService. The cursor thread waits until every endpoint result is in, closes
 * the cursor, and commits only when no endpoint reported a failure. The connection field is set
 * inside execute() and read by every private helper, so the helpers must run only after it is
 * opened.
 */
package io.trino.plugin.adb.connector.cursor.query;

import com.google.common.collect.ImmutableMap;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.AdbSqlClient;
import io.trino.plugin.adb.connector.cursor.connection.ConnectionFactoryProvider;
import io.trino.plugin.adb.connector.cursor.context.GpCursorContext;
import io.trino.plugin.adb.connector.cursor.context.GpCursorRetrieveMetadata;
import io.trino.plugin.adb.connector.cursor.context.GpCursorSegmentEndpointRetrieveResult;
import io.trino.plugin.adb.connector.cursor.model.GpCursorSegmentEndpoint;
import io.trino.plugin.adb.connector.cursor.model.TableColumnDataTypeInfo;
import io.trino.plugin.adb.connector.cursor.process.GpCursorRetrieveDataProcessor;
import io.trino.plugin.adb.connector.cursor.process.GpCursorRetrieveDataService;
import io.trino.plugin.adb.connector.cursor.process.RetrieveDataService;
import io.trino.plugin.adb.connector.protocol.gpfdist.DataTransferQueryExecutor;
import io.trino.plugin.jdbc.ColumnMapping;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

public class GpCursorExecutor
        implements DataTransferQueryExecutor
{
    private static final Logger log = Logger.get(GpCursorExecutor.class);
    private final AdbSqlClient client;
    private final ConnectorSession session;
    private final ConnectionFactoryProvider connectionFactoryProvider;
    private final ExecutorService cursorExecutor;
    /**
     * Pool for the per-endpoint reads, passed to the constructor as retrieveDataExecutor; the
     * thread running execute() waits on those reads, so they run on threads of their own.
     */
    private final ExecutorService segmentEndpointExecutor;
    private final GpCursorContext context;
    /**
     * Failed endpoint results. It starts empty so the catch block falls back to the exception's
     * message when the failure comes before any endpoint result exists.
     */
    private List<GpCursorSegmentEndpointRetrieveResult> errors = new ArrayList<>();
    /**
     * Opened in execute() and used by every helper below; it stays null if getConnection throws,
     * which the finally block checks.
     */
    private Connection connection;

    public GpCursorExecutor(
            AdbSqlClient client,
            ConnectorSession session,
            ConnectionFactoryProvider connectionFactoryProvider,
            ExecutorService cursorExecutor,
            ExecutorService retrieveDataExecutor,
            GpCursorContext context)
    {
        this.client = client;
        this.session = session;
        this.context = context;
        this.connectionFactoryProvider = connectionFactoryProvider;
        this.cursorExecutor = cursorExecutor;
        this.segmentEndpointExecutor = retrieveDataExecutor;
    }

    @Override
    public CompletableFuture<Void> execute()
    {
        // The whole sequence runs on cursorExecutor. The returned future completes normally only
        // after commit, and otherwise fails with a CompletionException.
        return CompletableFuture.runAsync(() -> {
            try {
                this.connection = client.getConnection(session);
                // Auto-commit is off so the declared cursor lives across the following statements
                // inside one transaction, until commit or close.
                connection.setAutoCommit(false);
                declareCursor(context.getCursorName());
                // Blocks this thread until every endpoint future has finished; the reads
                // themselves run on segmentEndpointExecutor.
                Collection<GpCursorSegmentEndpointRetrieveResult> endpointResults = retrieveSegmentsData().get();
                // Each result carries its own success flag; only the failed ones are kept, for the
                // error message.
                errors = endpointResults.stream().filter(r -> !r.isSuccess()).toList();
                // The cursor is closed before the error check, so both the success path and the
                // endpoint-failure path release it.
                closeCursor(context.getCursorName());
                if (!errors.isEmpty()) {
                    // Carries no message; its only job is to jump to the catch block, where the
                    // collected endpoint errors become the message.
                    throw new RuntimeException();
                }
                connection.commit();
                log.info("Successfully retrieved data from segments. Result: " + endpointResults);
            }
            catch (Exception e) {
                // Collected endpoint errors form the message when there are any; otherwise the
                // exception's message is used. For example, a failure in declareCursor leaves
                // errors empty.
                String errMsg = "Failed to execute gp cursor retrieve data query: " + (errors.isEmpty() ? e.getMessage() : errors);
                log.error(e, errMsg);
                throw new CompletionException(errMsg, e);
            }
            finally {
                if (connection != null) {
                    try {
                        connection.close();
                    }
                    catch (SQLException e) {
                        log.warn(e, "Failed to close connection");
                    }
                }
            }
        }, cursorExecutor);
    }

    private void declareCursor(String cursorName)
            throws SQLException
    {
        PreparedQuery preparedSelectQuery = client.prepareQuery(session, connection, context.getTableHandle(), Optional.empty(), context.getColumnHandles(), ImmutableMap.of(), Optional.of(context.getSplit()));
        // For example, cursor c1 over SELECT a FROM t becomes DECLARE c1 PARALLEL RETRIEVE CURSOR
        // FOR SELECT a FROM t.
        Function<String, String> queryTransformer = query -> String.format("DECLARE %s PARALLEL RETRIEVE CURSOR FOR %s", cursorName, query);
        PreparedQuery preparedQuery = preparedSelectQuery.transformQuery(queryTransformer);
        client.executeAsPreparedStatement(session, connection, preparedQuery);
        log.debug("Query: %s is successfully executed", preparedQuery);
    }

    private CompletableFuture<Collection<GpCursorSegmentEndpointRetrieveResult>> retrieveSegmentsData()
    {
        // Endpoints exist only once the cursor is declared, so this must follow declareCursor on
        // the same connection.
        String database = client.getDatabase(connection);
        List<GpCursorSegmentEndpoint> segmentEndpoints = client.getSegmentEndpoints(session, connection, context.getCursorName());
        List<TableColumnDataTypeInfo> tableDataTypes = getTableDataTypeInfos();
        GpCursorRetrieveMetadata gpCursorRetrieveMetadata = new GpCursorRetrieveMetadata(context.getCursorName(), database, segmentEndpoints, getColumnMappings(), tableDataTypes);
        RetrieveDataService retrieveDataService = new GpCursorRetrieveDataService(
                context,
                session,
                gpCursorRetrieveMetadata,
                connectionFactoryProvider,
                new GpCursorRetrieveDataProcessor(context, gpCursorRetrieveMetadata.columnMappings()),
                segmentEndpointExecutor);
        return retrieveDataService.retrieve();
    }

    private List<TableColumnDataTypeInfo> getTableDataTypeInfos()
    {
        return client.getTableDataTypes(session, connection, context.getTableHandle().getRequiredNamedRelation().getRemoteTableName());
    }

    private void closeCursor(String cursorName)
            throws SQLException
    {
        // The cursor name is inserted into the statement as it stands.
        client.execute(session, connection, String.format("CLOSE %s", cursorName));
    }

    private List<ColumnMapping> getColumnMappings()
    {
        // Yields one mapping per column handle, in handle order. A handle with no mapping throws
        // IllegalArgumentException, which fails the whole retrieval through execute()'s catch
        // block.
        return context.getColumnHandles().stream()
                .map(jdbcColumnHandle -> client.toColumnMapping(session, connection, jdbcColumnHandle.getJdbcTypeHandle())
                        .orElseThrow(() -> new IllegalArgumentException("Failed to get column mapping")))
                .toList();
    }
}
