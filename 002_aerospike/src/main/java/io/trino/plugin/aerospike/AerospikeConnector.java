/*
 * Collects the metadata, split manager, record set provider and page sink provider that Guice
 * builds for one catalog, and gives each to the engine inside a class-loader-safe wrapper. The
 * same metadata instance serves every transaction. Every transaction gets the one shared
 * transaction handle. shutdown stops what the lifecycle manager started.
 */
package io.trino.plugin.aerospike;

import com.google.inject.Inject;

import io.airlift.bootstrap.LifeCycleManager;
import io.trino.plugin.aerospike.session.AerospikeSessionProperties;
import io.trino.plugin.base.classloader.ClassLoaderSafeConnectorMetadata;
import io.trino.plugin.base.classloader.ClassLoaderSafeConnectorPageSinkProvider;
import io.trino.plugin.base.classloader.ClassLoaderSafeConnectorRecordSetProvider;
import io.trino.plugin.base.classloader.ClassLoaderSafeConnectorSplitManager;
import io.trino.spi.connector.Connector;
import io.trino.spi.connector.ConnectorMetadata;
import io.trino.spi.connector.ConnectorPageSinkProvider;
import io.trino.spi.connector.ConnectorRecordSetProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplitManager;
import io.trino.spi.connector.ConnectorTransactionHandle;
import io.trino.spi.session.PropertyMetadata;
import io.trino.spi.transaction.IsolationLevel;

import java.util.List;

import static java.util.Objects.requireNonNull;

/**
 * The connector of one catalog. Writes are not transactional: each record is stored when its
 * page is written.
 */
public class AerospikeConnector
        implements Connector
{
    private final LifeCycleManager lifeCycleManager;
    private final ConnectorMetadata metadata;
    private final ConnectorSplitManager splitManager;
    private final ConnectorRecordSetProvider recordSetProvider;
    private final ConnectorPageSinkProvider pageSinkProvider;
    private final List<PropertyMetadata<?>> sessionProperties;

    @Inject
    public AerospikeConnector(
            LifeCycleManager lifeCycleManager,
            AerospikeMetadata metadata,
            AerospikeSplitManager splitManager,
            AerospikeRecordSetProvider recordSetProvider,
            AerospikePageSinkProvider pageSinkProvider,
            AerospikeSessionProperties sessionProperties)
    {
        // The wrappers set the thread's context class loader to the plugin's class loader for each
        // call, so libraries the plugin loads resolve their classes there.
        ClassLoader classLoader = getClass().getClassLoader();
        this.lifeCycleManager = requireNonNull(lifeCycleManager, "lifeCycleManager is null");
        this.metadata = new ClassLoaderSafeConnectorMetadata(metadata, classLoader);
        this.splitManager = new ClassLoaderSafeConnectorSplitManager(splitManager, classLoader);
        this.recordSetProvider = new ClassLoaderSafeConnectorRecordSetProvider(recordSetProvider, classLoader);
        this.pageSinkProvider = new ClassLoaderSafeConnectorPageSinkProvider(pageSinkProvider, classLoader);
        // The session property list is read once, here, and reused for the connector's life.
        this.sessionProperties = sessionProperties.getSessionProperties();
    }

    @Override
    public ConnectorTransactionHandle beginTransaction(IsolationLevel isolationLevel, boolean readOnly, boolean autoCommit)
    {
        // The isolation level, the read-only flag and auto-commit are all ignored; every
        // transaction gets the same handle.
        return AerospikeTransactionHandle.INSTANCE;
    }

    @Override
    public ConnectorMetadata getMetadata(ConnectorSession session, ConnectorTransactionHandle transactionHandle)
    {
        return metadata;
    }

    @Override
    public ConnectorSplitManager getSplitManager()
    {
        return splitManager;
    }

    @Override
    public ConnectorRecordSetProvider getRecordSetProvider()
    {
        return recordSetProvider;
    }

    @Override
    public ConnectorPageSinkProvider getPageSinkProvider()
    {
        return pageSinkProvider;
    }

    @Override
    public List<PropertyMetadata<?>> getSessionProperties()
    {
        return sessionProperties;
    }

    @Override
    public void shutdown()
    {
        // Stops the components registered with the lifecycle manager when the catalog shuts down.
        lifeCycleManager.stop();
    }
}
