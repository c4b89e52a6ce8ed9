/*
 * Registers the connector's shared Guice bindings for one catalog: configuration classes, session
 * property providers, the procedure and table function sets, the JDBC client stack, the connection
 * factory and the executor the client uses. Many service bindings are optional binders with a
 * default, so a module installed beside this one can replace a default with setBinding and leave
 * the rest as it is. Access control, the domain compaction threshold and the page source provider
 * have no default. The connection factory is chosen once, while the module is set up, from the
 * query configuration.
 */
package io.trino.plugin.adb;

import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Scopes;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.trino.plugin.adb.connector.table.AdbDynamicFilteringSplitManager;
import io.trino.plugin.base.cache.identity.IdentityCacheMapping;
import io.trino.plugin.base.cache.identity.SingletonIdentityCacheMapping;
import io.trino.plugin.base.mapping.IdentifierMappingModule;
import io.trino.plugin.base.session.SessionPropertiesProvider;
import io.trino.plugin.jdbc.BaseJdbcConfig;
import io.trino.plugin.jdbc.CachingJdbcClient;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.DefaultJdbcMetadataFactory;
import io.trino.plugin.jdbc.DefaultQueryBuilder;
import io.trino.plugin.jdbc.ForCaching;
import io.trino.plugin.jdbc.ForJdbcClient;
import io.trino.plugin.jdbc.ForJdbcDynamicFiltering;
import io.trino.plugin.jdbc.ForLazyConnectionFactory;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcConnector;
import io.trino.plugin.jdbc.JdbcDiagnosticModule;
import io.trino.plugin.jdbc.JdbcDynamicFilteringConfig;
import io.trino.plugin.jdbc.JdbcDynamicFilteringSessionProperties;
import io.trino.plugin.jdbc.JdbcMetadataConfig;
import io.trino.plugin.jdbc.JdbcMetadataFactory;
import io.trino.plugin.jdbc.JdbcMetadataSessionProperties;
import io.trino.plugin.jdbc.JdbcModule;
import io.trino.plugin.jdbc.JdbcPageSinkProvider;
import io.trino.plugin.jdbc.JdbcQueryEventListener;
import io.trino.plugin.jdbc.JdbcSplitManager;
import io.trino.plugin.jdbc.JdbcTransactionManager;
import io.trino.plugin.jdbc.JdbcWriteConfig;
import io.trino.plugin.jdbc.JdbcWriteSessionProperties;
import io.trino.plugin.jdbc.LazyConnectionFactory;
import io.trino.plugin.jdbc.MaxDomainCompactionThreshold;
import io.trino.plugin.jdbc.QueryBuilder;
import io.trino.plugin.jdbc.QueryConfig;
import io.trino.plugin.jdbc.RetryingConnectionFactory;
import io.trino.plugin.jdbc.RetryingJdbcClient;
import io.trino.plugin.jdbc.RetryingModule;
import io.trino.plugin.jdbc.ReusableConnectionFactoryModule;
import io.trino.plugin.jdbc.TablePropertiesProvider;
import io.trino.plugin.jdbc.TimestampTimeZoneDomain;
import io.trino.plugin.jdbc.TypeHandlingJdbcConfig;
import io.trino.plugin.jdbc.TypeHandlingJdbcSessionProperties;
import io.trino.plugin.jdbc.logging.RemoteQueryModifierModule;
import io.trino.plugin.jdbc.procedure.ExecuteProcedure;
import io.trino.plugin.jdbc.procedure.FlushJdbcMetadataCacheProcedure;
import io.trino.spi.connector.ConnectorAccessControl;
import io.trino.spi.connector.ConnectorPageSinkProvider;
import io.trino.spi.connector.ConnectorPageSourceProvider;
import io.trino.spi.connector.ConnectorSplitManager;
import io.trino.spi.function.table.ConnectorTableFunction;

import java.util.concurrent.ExecutorService;

import static com.google.inject.multibindings.Multibinder.newSetBinder;
import static com.google.inject.multibindings.OptionalBinder.newOptionalBinder;
import static io.airlift.bootstrap.ClosingBinder.closingBinder;
import static io.airlift.configuration.ConfigBinder.configBinder;

/**
 * Base module of the connector: the generic JDBC connector wiring (metadata, splits, caching and
 * retrying clients, lazy connections, procedures, session properties). The page source provider is
 * declared without a default, so the transfer protocol module installed next to it chooses the
 * reader.
 */
public class AdbModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        // Shared JDBC modules supply diagnostics, identifier mapping, the remote query modifier
        // and the retry setup that the retrying client and connection factory use.
        install(new JdbcDiagnosticModule());
        install(new IdentifierMappingModule());
        install(new RemoteQueryModifierModule());
        install(new RetryingModule());

        // Each config class is filled from the catalog properties. Because the factory marks those
        // properties as required, a property that no bound config class claims makes the catalog
        // fail to start.
        configBinder(binder).bindConfig(BaseJdbcConfig.class);
        configBinder(binder).bindConfig(JdbcMetadataConfig.class);
        configBinder(binder).bindConfig(JdbcWriteConfig.class);
        configBinder(binder).bindConfig(JdbcDynamicFilteringConfig.class);
        configBinder(binder).bindConfig(TypeHandlingJdbcConfig.class);
        // Each provider adds its properties to the catalog's session properties. The helper
        // forwards to JdbcModule, so plugin modules have one entry point.
        bindSessionPropertiesProvider(binder, TypeHandlingJdbcSessionProperties.class);
        bindSessionPropertiesProvider(binder, JdbcMetadataSessionProperties.class);
        bindSessionPropertiesProvider(binder, JdbcWriteSessionProperties.class);
        bindSessionPropertiesProvider(binder, JdbcDynamicFilteringSessionProperties.class);
        // Creating these set binders makes each set exist even when no module adds to it, so
        // injecting the set of table property providers or table functions still works when it is
        // empty.
        JdbcModule.tablePropertiesProviderBinder(binder);
        newSetBinder(binder, ConnectorTableFunction.class);
        // Both procedures join the connector's procedure set, each as a singleton built by its
        // provider.
        JdbcModule.procedureBinder(binder).addBinding().toProvider(FlushJdbcMetadataCacheProcedure.class).in(Scopes.SINGLETON);
        JdbcModule.procedureBinder(binder).addBinding().toProvider(ExecuteProcedure.class).in(Scopes.SINGLETON);

        // With no default and no other binding, the optional access control stays absent.
        newOptionalBinder(binder, ConnectorAccessControl.class);
        newOptionalBinder(binder, QueryBuilder.class).setDefault().to(DefaultQueryBuilder.class).in(Scopes.SINGLETON);
        newOptionalBinder(binder, JdbcMetadataFactory.class).setDefault().to(DefaultJdbcMetadataFactory.class).in(Scopes.SINGLETON);
        newOptionalBinder(binder, IdentityCacheMapping.class).setDefault().to(SingletonIdentityCacheMapping.class).in(Scopes.SINGLETON);
        newOptionalBinder(binder, TimestampTimeZoneDomain.class).setDefault().toInstance(TimestampTimeZoneDomain.ANY);
        // The compaction threshold stays absent unless another module sets it.
        newOptionalBinder(binder, Key.get(int.class, MaxDomainCompactionThreshold.class));
        newOptionalBinder(binder, Key.get(ConnectorSplitManager.class, ForJdbcDynamicFiltering.class)).setDefault().to(JdbcSplitManager.class).in(Scopes.SINGLETON);
        // Dynamic filters reach the connector's own split type
        newOptionalBinder(binder, ConnectorSplitManager.class).setDefault().to(AdbDynamicFilteringSplitManager.class).in(Scopes.SINGLETON);
        // No default here: GpfdistModule sets one and GpCursorModule may override it.
        newOptionalBinder(binder, ConnectorPageSourceProvider.class);
        // Writes go through the generic JDBC page sink unless another module overrides this
        // default.
        newOptionalBinder(binder, ConnectorPageSinkProvider.class).setDefault().to(JdbcPageSinkProvider.class).in(Scopes.SINGLETON);

        // The raw client bound under ForBaseJdbc is wrapped by statistics, retrying and caching
        // clients; JdbcClient without a qualifier is the outermost one.
        binder.bind(JdbcClient.class).annotatedWith(ForCaching.class).to(Key.get(RetryingJdbcClient.class)).in(Scopes.SINGLETON);
        // One caching client is shared. The next line points unqualified JdbcClient at that same
        // singleton, so every injection of JdbcClient gets it and its cache.
        binder.bind(CachingJdbcClient.class).in(Scopes.SINGLETON);
        binder.bind(JdbcClient.class).to(Key.get(CachingJdbcClient.class)).in(Scopes.SINGLETON);
        // The transaction manager and the connector are singletons of this injector, which means
        // one of each per catalog.
        binder.bind(JdbcTransactionManager.class).in(Scopes.SINGLETON);
        binder.bind(JdbcConnector.class).in(Scopes.SINGLETON);

        // Declared empty for the same reason as the sets above; the SQL client copies whatever
        // listeners this set holds.
        newSetBinder(binder, JdbcQueryEventListener.class);
        // Connections opened through this qualifier come from the retrying factory.
        binder.bind(ConnectionFactory.class).annotatedWith(ForLazyConnectionFactory.class).to(Key.get(RetryingConnectionFactory.class)).in(Scopes.SINGLETON);
        // QueryConfig is read from the catalog properties while the module is being set up, so the
        // choice holds for the catalog's life. The two branches are alternatives for the
        // unqualified ConnectionFactory binding.
        if (buildConfigObject(QueryConfig.class).isReuseConnection()) {
            install(new ReusableConnectionFactoryModule());
        }
        else {
            binder.bind(ConnectionFactory.class).to(LazyConnectionFactory.class).in(Scopes.SINGLETON);
        }

        // The client's executor comes from the JDBC module's provider unless another module
        // replaces it.
        newOptionalBinder(binder, Key.get(ExecutorService.class, ForJdbcClient.class))
                .setDefault()
                .toProvider(JdbcModule.JdbcClientExecutorServiceProvider.class);
        // The closing binder shuts this executor down when the injector is closed, so its threads
        // do not outlive the catalog.
        closingBinder(binder).registerExecutor(Key.get(ExecutorService.class, ForJdbcClient.class));
    }

    /**
     * A pass-through to JdbcModule, so plugin modules can register providers through this class.
     */
    public static void bindSessionPropertiesProvider(Binder binder, Class<? extends SessionPropertiesProvider> type)
    {
        JdbcModule.bindSessionPropertiesProvider(binder, type);
    }

    /**
     * A pass-through to JdbcModule for table property providers.
     */
    public static void bindTablePropertiesProvider(Binder binder, Class<? extends TablePropertiesProvider> type)
    {
        JdbcModule.bindTablePropertiesProvider(binder, type);
    }
}
