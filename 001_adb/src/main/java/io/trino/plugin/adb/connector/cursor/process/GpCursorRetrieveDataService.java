/*
 * Fetches a cursor's data in parallel from every segment endpoint listed in the retrieve metadata.
 * For each endpoint it builds a connection factory from the endpoint's host, port, username and
 * auth token plus the metadata database, then starts a segment executor. All executors share one
 * context, session, data processor and executor service. The returned future completes with each
 * endpoint's result once all of them have finished.
 */
package io.trino.plugin.adb.connector.cursor.process;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.cursor.connection.ConnectionFactoryProvider;
import io.trino.plugin.adb.connector.cursor.connection.GpCursorSegmentConnectionConfig;
import io.trino.plugin.adb.connector.cursor.context.GpCursorContext;
import io.trino.plugin.adb.connector.cursor.context.GpCursorRetrieveMetadata;
import io.trino.plugin.adb.connector.cursor.context.GpCursorSegmentEndpointRetrieveResult;
import io.trino.plugin.adb.connector.cursor.query.GpCursorSegmentRetrieveDataExecutor;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.spi.connector.ConnectorSession;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public class GpCursorRetrieveDataService
        implements RetrieveDataService
{
    private static final Logger log = Logger.get(GpCursorRetrieveDataService.class);

    private final GpCursorContext context;
    private final ConnectorSession session;
    private final GpCursorRetrieveMetadata metadata;
    private final ConnectionFactoryProvider connectionFactoryProvider;
    private final GpCursorRetrieveDataProcessor endpointDataProcessor;
    private final ExecutorService executor;

    public GpCursorRetrieveDataService(
            GpCursorContext context,
            ConnectorSession session,
            GpCursorRetrieveMetadata metadata,
            ConnectionFactoryProvider connectionFactoryProvider,
            GpCursorRetrieveDataProcessor endpointDataProcessor,
            ExecutorService executor)
    {
        this.context = context;
        this.session = session;
        this.metadata = metadata;
        this.connectionFactoryProvider = connectionFactoryProvider;
        this.endpointDataProcessor = endpointDataProcessor;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<Collection<GpCursorSegmentEndpointRetrieveResult>> retrieve()
    {
        // Executors start eagerly while the stream is collected, so every endpoint is launched
        // before retrieve() returns; an empty endpoint list yields a future that completes with an
        // empty list.
        List<CompletableFuture<GpCursorSegmentEndpointRetrieveResult>> futures = this.metadata.segmentEndpoints().stream()
                .map(endpoint ->
                {
                    ConnectionFactory connectionFactory = this.connectionFactoryProvider.get(
                            new GpCursorSegmentConnectionConfig(endpoint.hostname(), endpoint.port(),
                                    this.metadata.database(), endpoint.username(), endpoint.authToken()));
                    // The same endpointDataProcessor goes to every endpoint, so its row and byte
                    // counters total the data of all segments.
                    GpCursorSegmentRetrieveDataExecutor endpointExecutor = new GpCursorSegmentRetrieveDataExecutor(
                            this.context, this.session, this.endpointDataProcessor, endpoint,
                            connectionFactory, this.metadata.tableDataTypes(), this.executor);
                    log.debug("Created executor for segment endpoint: %s", endpoint);
                    return endpointExecutor.execute();
                })
                .toList();
        // allOf completes exceptionally if any endpoint future fails, and then thenApply is
        // skipped; otherwise join() only collects results that have already finished, in endpoint
        // order.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(v -> futures.stream().map(CompletableFuture::join).toList());
    }
}
