/*
 * Wires the Greengage connector into Trino's base JDBC plugin through Guice. GreengageDbClient is
 * exposed as the @ForBaseJdbc JdbcClient. OptionalBinder.setBinding replaces the page source,
 * split manager, page sink, query builder and timestamp time zone domain, and it takes precedence
 * over any default declared for those types through setDefault. The module also binds the
 * connector's configuration classes, gpfdist write components, geospatial support and property
 * providers, installs decimal and join pushdown support, and adds the Query table function to the
 * multibound set.
 */
package io.trino.plugin.greengagedb.module;

import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import io.airlift.bootstrap.ClosingBinder;
import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.trino.plugin.greengagedb.client.CollationAwareQueryBuilder;
import io.trino.plugin.greengagedb.client.GreengageDbClient;
import io.trino.plugin.greengagedb.client.sink.GreengageDbGpfdistPageSinkProvider;
import io.trino.plugin.greengagedb.client.source.GreengageDbPageSourceProvider;
import io.trino.plugin.greengagedb.client.source.GreengageReadPathSelector;
import io.trino.plugin.greengagedb.client.source.ParallelCursorSlotController;
import io.trino.plugin.greengagedb.config.GreengageDbConfig;
import io.trino.plugin.greengagedb.config.GreengageDbCreateTableConfig;
import io.trino.plugin.greengagedb.config.GreengageDbGpfdistConfig;
import io.trino.plugin.greengagedb.config.GreengageDbGpfdistServerConfig;
import io.trino.plugin.greengagedb.config.GreengageDbSessionProperties;
import io.trino.plugin.greengagedb.config.GreengageDbTableProperties;
import io.trino.plugin.greengagedb.geospatial.GreengageGeospatialCapabilitiesProvider;
import io.trino.plugin.greengagedb.gpfdist.server.GreengageDbGpfdistServerManager;
import io.trino.plugin.greengagedb.gpfdist.stream.SessionRegistry;
import io.trino.plugin.greengagedb.gpfdist.stream.SessionRegistryProvider;
import io.trino.plugin.greengagedb.gpfdist.write.GreengageDbGpfdistInsertOrchestrator;
import io.trino.plugin.greengagedb.gpfdist.write.GreengageDbGpfdistLocator;
import io.trino.plugin.greengagedb.split.GreengageDbDynamicFilteringSplitManager;
import io.trino.plugin.jdbc.DecimalModule;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcJoinPushdownSupportModule;
import io.trino.plugin.jdbc.JdbcModule;
import io.trino.plugin.jdbc.JdbcPageSinkProvider;
import io.trino.plugin.jdbc.JdbcPageSourceProvider;
import io.trino.plugin.jdbc.JdbcStatisticsConfig;
import io.trino.plugin.jdbc.QueryBuilder;
import io.trino.plugin.jdbc.TimestampTimeZoneDomain;
import io.trino.plugin.jdbc.ptf.Query;
import io.trino.spi.connector.ConnectorPageSinkProvider;
import io.trino.spi.connector.ConnectorPageSourceProvider;
import io.trino.spi.connector.ConnectorSplitManager;
import io.trino.spi.function.table.ConnectorTableFunction;

public class GreengageDbClientModule
        extends AbstractConfigurationAwareModule
{
    @Override
    public void setup(Binder binder)
    {
        // The linked binding resolves through GreengageDbClient's own binding rather than
        // constructing a client itself.
        binder.bind(JdbcClient.class).annotatedWith(ForBaseJdbc.class).to(GreengageDbClient.class).in(Scopes.SINGLETON);
        // Scoping the concrete class as well makes the @ForBaseJdbc JdbcClient key and direct
        // GreengageDbClient injections resolve to one shared instance.
        binder.bind(GreengageDbClient.class).in(Scopes.SINGLETON);
        // The stock JDBC page source and sink providers stay bound as singletons, so anything
        // injecting them shares one instance even though the connector-level providers below are
        // replaced.
        binder.bind(JdbcPageSourceProvider.class).in(Scopes.SINGLETON);
        binder.bind(JdbcPageSinkProvider.class).in(Scopes.SINGLETON);

        // A single selector and a single slot controller serve every injection point in the
        // catalog.
        binder.bind(GreengageReadPathSelector.class).in(Scopes.SINGLETON);

        binder.bind(ParallelCursorSlotController.class).in(Scopes.SINGLETON);

        // Fixes the TimestampTimeZoneDomain to UTC_ONLY for this connector.
        OptionalBinder.newOptionalBinder(binder, TimestampTimeZoneDomain.class)
                .setBinding()
                .toInstance(TimestampTimeZoneDomain.UTC_ONLY);

        // Override the default page source provider
        OptionalBinder.newOptionalBinder(binder, ConnectorPageSourceProvider.class)
                .setBinding()
                .to(GreengageDbPageSourceProvider.class)
                .in(Scopes.SINGLETON);

        // Dynamic filters reach the connector's own split types
        OptionalBinder.newOptionalBinder(binder, ConnectorSplitManager.class)
                .setBinding()
                .to(GreengageDbDynamicFilteringSplitManager.class)
                .in(Scopes.SINGLETON);

        // Override the default page sink provider with the gpfdist one
        OptionalBinder.newOptionalBinder(binder, ConnectorPageSinkProvider.class)
                .setBinding()
                .to(GreengageDbGpfdistPageSinkProvider.class)
                .in(Scopes.SINGLETON);

        // Each bindConfig call lets airlift populate that class from the catalog properties and
        // makes it injectable.
        ConfigBinder.configBinder(binder).bindConfig(GreengageDbConfig.class);
        ConfigBinder.configBinder(binder).bindConfig(GreengageDbCreateTableConfig.class);
        ConfigBinder.configBinder(binder).bindConfig(GreengageDbGpfdistConfig.class);
        ConfigBinder.configBinder(binder).bindConfig(GreengageDbGpfdistServerConfig.class);
        ConfigBinder.configBinder(binder).bindConfig(JdbcStatisticsConfig.class);
        binder.bind(GreengageGeospatialCapabilitiesProvider.class).in(Scopes.SINGLETON);
        // With singleton scope Guice calls SessionRegistryProvider once, so every consumer
        // receives the same registry.
        binder.bind(SessionRegistry.class).toProvider(SessionRegistryProvider.class).in(Scopes.SINGLETON);
        // The locator and the insert orchestrator are singletons shared by every gpfdist write in
        // the catalog.
        binder.bind(GreengageDbGpfdistLocator.class).in(Scopes.SINGLETON);
        binder.bind(GreengageDbGpfdistInsertOrchestrator.class).in(Scopes.SINGLETON);
        // Table and session property providers are registered through JdbcModule's helpers rather
        // than bound directly.
        JdbcModule.bindTablePropertiesProvider(binder, GreengageDbTableProperties.class);
        // The gpfdist server manager is registered as closeable so its servers are shut down with the connector
        binder.bind(GreengageDbGpfdistServerManager.class).in(Scopes.SINGLETON);
        ClosingBinder.closingBinder(binder).registerCloseable(GreengageDbGpfdistServerManager.class);
        JdbcModule.bindSessionPropertiesProvider(binder, GreengageDbSessionProperties.class);

        // Replaces the QueryBuilder binding with CollationAwareQueryBuilder, again as a singleton.
        OptionalBinder.newOptionalBinder(binder, QueryBuilder.class)
                .setBinding()
                .to(CollationAwareQueryBuilder.class)
                .in(Scopes.SINGLETON);

        // Installed through AbstractConfigurationAwareModule.install, so these modules receive the
        // same configuration as this one.
        install(new DecimalModule());
        install(new JdbcJoinPushdownSupportModule());

        // Query is bound as a Provider of ConnectorTableFunction and added to the multibound set,
        // so the connector offers the query table function alongside any other functions
        // contributed to that set.
        Multibinder.newSetBinder(binder, ConnectorTableFunction.class).addBinding()
                .toProvider(Query.class).in(Scopes.SINGLETON);
    }
}
