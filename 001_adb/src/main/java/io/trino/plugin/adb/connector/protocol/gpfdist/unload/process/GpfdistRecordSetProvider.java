/*
 * Builds the per-split objects for a gpfdist unload. At construction it selects, from the injected
 * factory sets, the create-external-table and insert-data query factories registered for the
 * WRITABLE external table type, and fails if either is missing. For each split, getRecordSet
 * creates a format config, the unload metadata, a row decoder for the metadata's data types and a
 * fresh buffered row processing service. It joins these into a ReadContext and binds a transfer
 * query executor to that context. The context is then registered with the ContextManager, and a
 * record set over it is returned; the cursor later closes and removes the context.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.process;

import com.google.common.base.Preconditions;

import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.adb.connector.AdbSessionProperties;
import io.trino.plugin.adb.connector.AdbSqlClient;
import io.trino.plugin.adb.connector.decode.RowDecoder;
import io.trino.plugin.adb.connector.decode.RowDecoderFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.ContextManager;
import io.trino.plugin.adb.connector.protocol.gpfdist.CreateExternalTableQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.DataTransferQueryExecutor;
import io.trino.plugin.adb.connector.protocol.gpfdist.ExecutorServiceProvider;
import io.trino.plugin.adb.connector.protocol.gpfdist.InsertDataQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableFormatConfig;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableFormatConfigFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableType;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistUnloadMetadata;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistUnloadMetadataFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.context.ReadContext;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.query.GpfdistUnloadDataTransferQueryExecutor;
import io.trino.plugin.adb.connector.table.AdbJdbcSplit;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorRecordSetProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplit;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.ConnectorTransactionHandle;
import io.trino.spi.connector.RecordSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Implementation to gets records from gpfdist protocol
 */
public class GpfdistRecordSetProvider
        implements ConnectorRecordSetProvider
{
    /**
     * Both query factories are looked up by this single type, so the create and insert queries
     * always target the same external table kind.
     */
    private static final ExternalTableType EXTERNAL_TABLE_TYPE = ExternalTableType.WRITABLE;

    private final AdbSqlClient client;
    private final GpfdistUnloadMetadataFactory unloadMetadataFactory;
    private final ExternalTableFormatConfigFactory externalTableFormatConfigFactory;
    private final RowDecoderFactory<String> rowDecoderFactory;
    private final ExecutorService unloadQueryThreadExecutor;
    private final CreateExternalTableQueryFactory externalTableQueryFactory;
    private final ContextManager<ReadContext> contextManager;
    private final AdbPluginConfig pluginConfig;
    private final InsertDataQueryFactory insertDataQueryFactory;

    public GpfdistRecordSetProvider(
            @ForBaseJdbc JdbcClient client,
            GpfdistUnloadMetadataFactory unloadMetadataFactory,
            ExternalTableFormatConfigFactory externalTableFormatConfigFactory,
            RowDecoderFactory<String> rowDecoderFactory,
            Set<CreateExternalTableQueryFactory> createExternalTableQueryFactories,
            ContextManager<ReadContext> contextManager,
            AdbPluginConfig pluginConfig,
            Set<InsertDataQueryFactory> insertDataQueryFactories)
    {
        // The injected JdbcClient must be an AdbSqlClient, or construction fails with
        // ClassCastException.
        this.client = (AdbSqlClient) client;
        this.unloadMetadataFactory = unloadMetadataFactory;
        this.externalTableFormatConfigFactory = externalTableFormatConfigFactory;
        this.rowDecoderFactory = rowDecoderFactory;
        this.contextManager = contextManager;
        // The executor is a static shared service, so unload queries from all splits run on the
        // same pool.
        this.unloadQueryThreadExecutor = ExecutorServiceProvider.LOAD_DATA_QUERY_EXECUTOR_SERVICE;

        // Collectors.toMap throws IllegalStateException if two factories report the same external
        // table type.
        Map<ExternalTableType, CreateExternalTableQueryFactory> externalTableQueryFactoryMap = createExternalTableQueryFactories.stream()
                .collect(Collectors.toMap(CreateExternalTableQueryFactory::getExternalTableType, Function.identity()));
        this.externalTableQueryFactory = externalTableQueryFactoryMap.get(EXTERNAL_TABLE_TYPE);
        // Fails construction with IllegalArgumentException when no factory is registered for
        // WRITABLE.
        Preconditions.checkArgument(externalTableQueryFactory != null, "failed to get writable table query factory by externalTableType %s", EXTERNAL_TABLE_TYPE);

        Map<ExternalTableType, InsertDataQueryFactory> insertDataFactoryMap = insertDataQueryFactories.stream()
                .collect(Collectors.toMap(InsertDataQueryFactory::getExternalTableType, Function.identity()));
        this.insertDataQueryFactory = insertDataFactoryMap.get(EXTERNAL_TABLE_TYPE);
        Preconditions.checkArgument(insertDataQueryFactory != null, "failed to get insert data query factory by externalTableType %s", EXTERNAL_TABLE_TYPE);

        this.pluginConfig = pluginConfig;
    }

    @Override
    public RecordSet getRecordSet(
            ConnectorTransactionHandle transaction,
            ConnectorSession session,
            ConnectorSplit split,
            ConnectorTableHandle table,
            List<? extends ColumnHandle> columns)
    {
        // A new format config is created for each split.
        ExternalTableFormatConfig externalTableFormatConfig = externalTableFormatConfigFactory.create();
        GpfdistUnloadMetadata gpfdistUnloadMetadata = unloadMetadataFactory.create(session, (JdbcTableHandle) table, (AdbJdbcSplit) split, columns, externalTableFormatConfig);

        RowDecoder<String> rowDecoder = rowDecoderFactory.create(session, gpfdistUnloadMetadata.getDataTypes());

        // Each record set gets its own processing service, so splits do not share a row buffer.
        // The cursor reaches this same instance through the ReadContext.
        GpfdistBufferedRowProcessingService rowProcessingService = new GpfdistBufferedRowProcessingService(pluginConfig);
        ReadContext readContext = new ReadContext(gpfdistUnloadMetadata, rowDecoder, rowProcessingService);

        // The executor receives the same ReadContext that the cursor reads from, along with the
        // retry timeout from the session.
        DataTransferQueryExecutor dataTransferQueryExecutor = new GpfdistUnloadDataTransferQueryExecutor(
                client,
                session,
                unloadQueryThreadExecutor,
                gpfdistUnloadMetadata,
                AdbSessionProperties.getGpfdistRetryTimeout(session),
                externalTableQueryFactory,
                insertDataQueryFactory,
                readContext);

        // The context is registered before the record set is returned; removal happens in the
        // cursor's close path.
        contextManager.add(readContext);
        return new GpfdistRecordSet(contextManager, readContext, dataTransferQueryExecutor);
    }
}
