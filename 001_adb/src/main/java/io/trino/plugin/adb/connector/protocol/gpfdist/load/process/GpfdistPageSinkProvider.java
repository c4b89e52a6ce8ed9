/*
 * Builds the page sinks that load Trino pages into the database over gpfdist, for both new-table
 * and insert writes. At construction it picks the external-table and insert query factories that
 * report the READABLE type from the injected sets. For each sink request it creates load metadata
 * and a WriteContext. The context holds a buffer sized by the plugin config and is registered with
 * the shared ContextManager. The external-table and insert queries are then started on a shared
 * executor. The returned sink gets only the context id, the manager and the future of those
 * queries, so it reaches the write state through the manager by id.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.load.process;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.adb.connector.AdbSqlClient;
import io.trino.plugin.adb.connector.protocol.gpfdist.ContextManager;
import io.trino.plugin.adb.connector.protocol.gpfdist.CreateExternalTableQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.DataTransferQueryExecutor;
import io.trino.plugin.adb.connector.protocol.gpfdist.ExecutorServiceProvider;
import io.trino.plugin.adb.connector.protocol.gpfdist.InsertDataQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.context.WriteContext;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.query.GpfdistLoadDataTransferQueryExecutor;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableFormatConfigFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableType;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistLoadMetadata;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistLoadMetadataFactory;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.spi.connector.ConnectorInsertTableHandle;
import io.trino.spi.connector.ConnectorOutputTableHandle;
import io.trino.spi.connector.ConnectorPageSink;
import io.trino.spi.connector.ConnectorPageSinkId;
import io.trino.spi.connector.ConnectorPageSinkProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorTableCredentials;
import io.trino.spi.connector.ConnectorTransactionHandle;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Provider for creating gpfdist {@link ConnectorPageSink}.
 */
public class GpfdistPageSinkProvider
        implements ConnectorPageSinkProvider
{
    /**
     * READABLE because the database reads rows out of the external table; this single key selects
     * both the create factory and the insert factory in the constructor.
     */
    private static final ExternalTableType EXTERNAL_TABLE_TYPE = ExternalTableType.READABLE;

    /**
     * Cast in the constructor from the injected JdbcClient, so the bound client must be an
     * AdbSqlClient or construction fails with a ClassCastException.
     */
    private final AdbSqlClient client;
    private final AdbPluginConfig pluginConfig;
    private final GpfdistLoadMetadataFactory loadMetadataFactory;
    /**
     * Static executor shared by every provider instance; it runs the load queries and is neither
     * owned nor shut down here.
     */
    private final ExecutorService loadQueryThreadExecutor;
    /**
     * Shared registry that receives each sink's WriteContext before that sink's queries are
     * started.
     */
    private final ContextManager<WriteContext> contextManager;
    private final ExternalTableFormatConfigFactory externalTableFormatConfigFactory;
    private final CreateExternalTableQueryFactory externalTableCreateQueryFactory;
    private final InsertDataQueryFactory insertDataQueryFactory;

    @Inject
    public GpfdistPageSinkProvider(@ForBaseJdbc JdbcClient client,
                                   AdbPluginConfig pluginConfig,
                                   GpfdistLoadMetadataFactory loadMetadataFactory,
                                   ContextManager<WriteContext> contextManager,
                                   ExternalTableFormatConfigFactory externalTableFormatConfigFactory,
                                   Set<CreateExternalTableQueryFactory> createExternalTableQueryFactories,
                                   Set<InsertDataQueryFactory> insertDataQueryFactories)
    {
        this.client = (AdbSqlClient) client;
        this.pluginConfig = pluginConfig;
        this.loadMetadataFactory = loadMetadataFactory;
        this.contextManager = contextManager;
        this.externalTableFormatConfigFactory = externalTableFormatConfigFactory;
        this.loadQueryThreadExecutor = ExecutorServiceProvider.LOAD_DATA_QUERY_EXECUTOR_SERVICE;

        // Collectors.toMap throws IllegalStateException if two factories report the same type, so
        // each external table type may be bound to at most one factory.
        final Map<ExternalTableType, CreateExternalTableQueryFactory> externalTableQueryFactoryMap =
                createExternalTableQueryFactories.stream()
                        .collect(Collectors.toMap(CreateExternalTableQueryFactory::getExternalTableType, Function.identity()));
        this.externalTableCreateQueryFactory = externalTableQueryFactoryMap.get(EXTERNAL_TABLE_TYPE);
        // Fails construction with IllegalArgumentException when no READABLE create factory is
        // bound, instead of failing later on each write.
        Preconditions.checkArgument(externalTableCreateQueryFactory != null, "failed to get writable table query factory by externalTableType %s", EXTERNAL_TABLE_TYPE);

        final Map<ExternalTableType, InsertDataQueryFactory> insertDataFactoryMap =
                insertDataQueryFactories.stream()
                        .collect(Collectors.toMap(InsertDataQueryFactory::getExternalTableType, Function.identity()));
        // Same lookup for the insert factory; a missing READABLE entry is caught at construction
        // by the check that follows.
        this.insertDataQueryFactory = insertDataFactoryMap.get(EXTERNAL_TABLE_TYPE);
        Preconditions.checkArgument(insertDataQueryFactory != null, "failed to get insert data query factory by externalTableType %s", EXTERNAL_TABLE_TYPE);
    }

    @Override
    public ConnectorPageSink createPageSink(ConnectorTransactionHandle transactionHandle,
                                            ConnectorSession session,
                                            ConnectorOutputTableHandle outputTableHandle,
                                            Optional<ConnectorTableCredentials> tableCredentials,
                                            ConnectorPageSinkId pageSinkId)
    {
        return createPageSinkInternal(session, outputTableHandle, pageSinkId);
    }

    @Override
    public ConnectorPageSink createPageSink(ConnectorTransactionHandle transactionHandle,
                                            ConnectorSession session,
                                            ConnectorInsertTableHandle insertTableHandle,
                                            Optional<ConnectorTableCredentials> tableCredentials,
                                            ConnectorPageSinkId pageSinkId)
    {
        // The insert handle is cast to an output handle so inserts take the same path as table
        // creation; createPageSinkInternal then casts it further to JdbcOutputTableHandle.
        return createPageSinkInternal(session, (ConnectorOutputTableHandle) insertTableHandle, pageSinkId);
    }

    /**
     * Steps run in a fixed order: metadata, context, executor, registration, execution, so the
     * context is already in the manager when the queries run.
     */
    private ConnectorPageSink createPageSinkInternal(ConnectorSession session,
                                                     ConnectorOutputTableHandle outputTableHandle,
                                                     ConnectorPageSinkId pageSinkId)
    {
        // A fresh format config is made for each sink, and the page sink id is stored in the
        // metadata so the insert can tag rows per sink when a sink id column is set.
        final GpfdistLoadMetadata loadMetadata = loadMetadataFactory.create(session,
                (JdbcOutputTableHandle) outputTableHandle, pageSinkId, externalTableFormatConfigFactory.create());
        final WriteContext writeContext = new WriteContext(loadMetadata, pluginConfig.getWriteBufferSize(), new GpfdistPageProcessorProvider());

        final DataTransferQueryExecutor loadDataExecutor = new GpfdistLoadDataTransferQueryExecutor(
                this.client, session, loadQueryThreadExecutor, loadMetadata, externalTableCreateQueryFactory, insertDataQueryFactory, writeContext);

        // register the context before the load queries are started
        contextManager.add(writeContext);
        // Holds the outcome of the create and insert queries; the sink receives this future rather
        // than the executor.
        final CompletableFuture<Void> queryLoadFuture = loadDataExecutor.execute();

        // Only the id is passed, so the sink finds the WriteContext through the manager rather
        // than holding it directly.
        return new GpfdistPageSink(writeContext.getId(), contextManager, queryLoadFuture);
    }
}
