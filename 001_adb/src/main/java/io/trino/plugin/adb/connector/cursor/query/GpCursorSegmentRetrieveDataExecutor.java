/*
 * Reads one segment endpoint of a parallel retrieve cursor over its own PostgreSQL connection and
 * feeds each row to the processor it was given. execute() schedules
 * retrieveDataFromSegmentEndpoint on the given executor. That method first registers any table
 * types the driver lacks, then issues RETRIEVE statements in batches until one returns no rows,
 * and commits. Failures do not fail the future: they become a result object that carries the
 * exception along with whatever the processor had gathered.
 */
package io.trino.plugin.adb.connector.cursor.query;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.cursor.context.GpCursorContext;
import io.trino.plugin.adb.connector.cursor.context.GpCursorSegmentEndpointRetrieveResult;
import io.trino.plugin.adb.connector.cursor.model.GpCursorSegmentEndpoint;
import io.trino.plugin.adb.connector.cursor.model.TableColumnDataTypeInfo;
import io.trino.plugin.adb.connector.cursor.process.GpCursorRetrieveDataProcessor;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.spi.connector.ConnectorSession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.postgresql.jdbc.PgConnection;

public class GpCursorSegmentRetrieveDataExecutor
        implements SegmentRetrieveDataExecutor
{
    private static final Logger log = Logger.get(GpCursorSegmentRetrieveDataExecutor.class);
    private final GpCursorContext context;
    private final ConnectorSession session;
    private final GpCursorRetrieveDataProcessor endpointDataProcessor;
    private final GpCursorSegmentEndpoint endpoint;
    private final ConnectionFactory connectionFactory;
    private final List<TableColumnDataTypeInfo> tableDataTypes;
    private final ExecutorService executor;
    /**
     * Set inside retrieveDataFromSegmentEndpoint and closed in its finally block.
     */
    private PgConnection connection;

    public GpCursorSegmentRetrieveDataExecutor(
            GpCursorContext context,
            ConnectorSession session,
            GpCursorRetrieveDataProcessor endpointDataProcessor,
            GpCursorSegmentEndpoint endpoint,
            ConnectionFactory connectionFactory,
            List<TableColumnDataTypeInfo> tableDataTypes,
            ExecutorService executor)
    {
        this.context = context;
        this.session = session;
        this.endpointDataProcessor = endpointDataProcessor;
        this.endpoint = endpoint;
        this.connectionFactory = connectionFactory;
        this.tableDataTypes = tableDataTypes;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<GpCursorSegmentEndpointRetrieveResult> execute()
    {
        return CompletableFuture.supplyAsync(this::retrieveDataFromSegmentEndpoint, executor);
    }

    private GpCursorSegmentEndpointRetrieveResult retrieveDataFromSegmentEndpoint()
    {
        boolean endpointExhausted = false;
        try {
            // Unwrapped to PgConnection for execSQLQuery and for the driver's type registry used
            // by addCoreTypeIfNeeded.
            connection = connectionFactory.openConnection(session).unwrap(PgConnection.class);
            connection.setAutoCommit(false);
            // Types are registered before the first RETRIEVE so the driver knows those oids when
            // it reads the rows.
            addCoreTypeIfNeeded(connection);
            while (!endpointExhausted) {
                // Each round asks for up to the batch size. With batch 1000 on a 2500-row endpoint
                // the rounds return 1000, 1000, 500, then 0, so the loop stops after four queries.
                String query = String.format("RETRIEVE %d FROM ENDPOINT %s", context.getRetrieveCursorBatchSize(), endpoint.endpointName());
                log.debug("Executing retrieve segment data query: %s", query);
                long rowCount = 0L;
                try (ResultSet resultSet = connection.execSQLQuery(query)) {
                    while (resultSet.next()) {
                        endpointDataProcessor.process(resultSet);
                        rowCount++;
                    }
                }
                // Only an empty batch ends the loop; a short but non-empty batch leads to one more
                // RETRIEVE.
                endpointExhausted = rowCount == 0;
            }
            connection.commit();
            return new GpCursorSegmentEndpointRetrieveResult(endpoint.segmentId(), endpoint.endpointName(), endpointDataProcessor.getResult());
        }
        catch (Exception e) {
            log.error(e, "Failed to retrieve data from segmentId: %d, endpoint: %s, %s",
                    endpoint.segmentId(), endpoint.endpointName(), e.getMessage());
            // The processor's partial result is returned together with the exception, so the
            // caller learns of the failure through the result object and not through a failed
            // future.
            return new GpCursorSegmentEndpointRetrieveResult(endpoint.segmentId(), endpoint.endpointName(), endpointDataProcessor.getResult(), e);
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
    }

    private void addCoreTypeIfNeeded(PgConnection connection)
    {
        // With no table types there is nothing to register, so the driver's registry is not read
        // at all.
        if (!tableDataTypes.isEmpty()) {
            List<Integer> coreTypes = getCoreTypes(connection);
            tableDataTypes.forEach(tableDataType -> {
                // Oids the driver already knows are skipped. Any other oid is registered as
                // Types.OTHER, read through PGobject, along with its array oid.
                if (!coreTypes.contains(tableDataType.oid())) {
                    connection.getTypeInfo().addCoreType(tableDataType.pgTypeName(), tableDataType.oid(), Types.OTHER, "org.postgresql.util.PGobject", tableDataType.typeArrayOid());
                }
                // Logged for every table type, including the ones that were skipped.
                log.debug("Added postgresql type type: %s", tableDataType);
            });
        }
    }

    /**
     * Copies the driver's oid iterator into a list so that contains() can be checked once per
     * table type.
     */
    private List<Integer> getCoreTypes(PgConnection connection)
    {
        List<Integer> oids = new ArrayList<>();
        Iterator<Integer> iterator = connection.getTypeInfo().getPGTypeOidsWithSQLTypes();
        while (iterator.hasNext()) {
            oids.add(iterator.next());
        }
        return oids;
    }
}
