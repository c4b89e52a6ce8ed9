/*
 * Routes each split to one of two readers, both built once in the constructor. Splits of type
 * AdbJdbcSplit are read through the gpfdist record set provider and wrapped in a RecordPageSource.
 * Every other split goes to the standard JDBC page source provider. The executor and retry policy
 * feed only the JDBC path. The metadata factory, format config, decoder, query factories, context
 * manager and plugin config feed only the gpfdist path.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload.process;

import com.google.inject.Inject;

import dev.failsafe.RetryPolicy;

import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.adb.connector.decode.RowDecoderFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.ContextManager;
import io.trino.plugin.adb.connector.protocol.gpfdist.CreateExternalTableQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.InsertDataQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableFormatConfigFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistUnloadMetadataFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.context.ReadContext;
import io.trino.plugin.adb.connector.table.AdbJdbcSplit;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.ForJdbcClient;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcPageSourceProvider;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorPageSource;
import io.trino.spi.connector.ConnectorPageSourceProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplit;
import io.trino.spi.connector.ConnectorTableCredentials;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.ConnectorTransactionHandle;
import io.trino.spi.connector.DynamicFilter;
import io.trino.spi.connector.RecordPageSource;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class GpfdistPageSourceProvider
        implements ConnectorPageSourceProvider
{
    /**
     * Builds the record sets for gpfdist reads.
     */
    private final GpfdistRecordSetProvider recordSetProvider;
    /**
     * Handles splits that are not AdbJdbcSplit with ordinary JDBC reads.
     */
    private final JdbcPageSourceProvider regularProvider;

    @Inject
    public GpfdistPageSourceProvider(
            @ForBaseJdbc JdbcClient client,
            GpfdistUnloadMetadataFactory gpfdistUnloadMetadataFactory,
            @ForJdbcClient ExecutorService executor,
            ExternalTableFormatConfigFactory externalTableFormatConfigFactory,
            RowDecoderFactory<String> rowDecoderFactory,
            Set<CreateExternalTableQueryFactory> createExternalTableQueryFactories,
            ContextManager<ReadContext> readContextManager,
            AdbPluginConfig pluginConfig,
            Set<InsertDataQueryFactory> insertDataQueryFactories,
            RetryPolicy<Object> policy)
    {
        this.recordSetProvider = new GpfdistRecordSetProvider(
                client,
                gpfdistUnloadMetadataFactory,
                externalTableFormatConfigFactory,
                rowDecoderFactory,
                createExternalTableQueryFactories,
                readContextManager,
                pluginConfig,
                insertDataQueryFactories);
        this.regularProvider = new JdbcPageSourceProvider(client, executor, policy);
    }

    @Override
    public ConnectorPageSource createPageSource(
            ConnectorTransactionHandle transaction,
            ConnectorSession session,
            ConnectorSplit split,
            ConnectorTableHandle table,
            Optional<ConnectorTableCredentials> tableCredentials,
            List<ColumnHandle> columns,
            DynamicFilter dynamicFilter)
    {
        // The cast comes before the split check, so both paths need a JdbcTableHandle, and any
        // other handle throws ClassCastException.
        JdbcTableHandle tableHandle = (JdbcTableHandle) table;

        // The gpfdist path receives neither the table credentials nor the dynamic filter.
        if (split instanceof AdbJdbcSplit) {
            return new RecordPageSource(recordSetProvider.getRecordSet(transaction, session, split, tableHandle, columns));
        }
        // Every argument passes through unchanged except the table, which is already cast.
        return regularProvider.createPageSource(transaction, session, split, tableHandle, tableCredentials, columns, dynamicFilter);
    }
}
