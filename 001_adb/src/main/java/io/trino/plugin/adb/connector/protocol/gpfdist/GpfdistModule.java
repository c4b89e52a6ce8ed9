/*
 * Wires the gpfdist transfer path into Guice. It installs the gpfdist server module, gathers the
 * external-table and insert query factories into sets, and binds the metadata, location, context
 * and processor factories as singletons. The gpfdist page source and sink become the connector's
 * providers. It also sets up a dedicated airlift HTTP server exported over JMX, whose node
 * identity comes from getNodeConfig, which takes the advertised hosts from the gpfdist server
 * config and falls back to the current Trino node.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.http.server.HttpServer;
import io.airlift.http.server.HttpServerInfo;
import io.airlift.http.server.HttpServerProvider;
import io.airlift.node.NodeConfig;
import io.airlift.node.NodeInfo;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.context.WriteContext;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.context.WriteContextManager;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.process.GpfdistPageProcessorFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.process.GpfdistPageSinkProvider;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.process.PageProcessorFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.query.CreateReadableExternalTableQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.query.InsertDataFromExternalTableQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableFormatConfigFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableFormatConfigFactoryImpl;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.ExternalTableType;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistLoadMetadataFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistLoadMetadataFactoryImpl;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistLocationFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistLocationFactoryImpl;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistUnloadMetadataFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistUnloadMetadataFactoryImpl;
import io.trino.plugin.adb.connector.protocol.gpfdist.server.GpfdistServerConfig;
import io.trino.plugin.adb.connector.protocol.gpfdist.server.GpfdistServerModule;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.InputDataProcessorFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.context.ReadContext;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.context.ReadContextManager;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.process.GpfdistInputDataProcessorFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.process.GpfdistPageSourceProvider;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.query.CreateWritableExternalTableQueryFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.unload.query.InsertDataToExternalTableQueryFactory;
import io.trino.spi.NodeManager;
import io.trino.spi.connector.ConnectorPageSinkProvider;
import io.trino.spi.connector.ConnectorPageSourceProvider;

import org.weakref.jmx.guice.ExportBinder;

import java.util.Optional;

public class GpfdistModule
        extends AbstractConfigurationAwareModule
{
    @Override
    public void setup(Binder binder)
    {
        install(new GpfdistServerModule());

        Multibinder<CreateExternalTableQueryFactory> createExtTableQueryFactories;
        Multibinder<InsertDataQueryFactory> insertDataQueryFactories;
        // Multibinder gathers every addBinding into one injectable Set, so a consumer receives all
        // registered factories rather than a single instance.
        createExtTableQueryFactories = Multibinder.newSetBinder(binder, CreateExternalTableQueryFactory.class);
        insertDataQueryFactories = Multibinder.newSetBinder(binder, InsertDataQueryFactory.class);

        // Both create factories are singletons, so every consumer of the set shares the same
        // instances.
        createExtTableQueryFactories.addBinding().to(CreateReadableExternalTableQueryFactory.class).in(Scopes.SINGLETON);
        createExtTableQueryFactories.addBinding().to(CreateWritableExternalTableQueryFactory.class).in(Scopes.SINGLETON);

        // The insert query factories are registered the same way into their own set.
        insertDataQueryFactories.addBinding().to(InsertDataFromExternalTableQueryFactory.class).in(Scopes.SINGLETON);
        insertDataQueryFactories.addBinding().to(InsertDataToExternalTableQueryFactory.class).in(Scopes.SINGLETON);

        binder.bind(ExternalTableFormatConfigFactory.class).to(ExternalTableFormatConfigFactoryImpl.class).in(Scopes.SINGLETON);

        // As an OptionalBinder default, the gpfdist page source provider is used only when no
        // module sets an explicit binding for ConnectorPageSourceProvider.
        OptionalBinder.newOptionalBinder(binder, ConnectorPageSourceProvider.class)
                .setDefault().to(GpfdistPageSourceProvider.class).in(Scopes.SINGLETON);
        // setBinding, unlike setDefault above, overrides any default another module gives
        // ConnectorPageSinkProvider; a second setBinding for the same key would fail when the
        // injector is created.
        OptionalBinder.newOptionalBinder(binder, ConnectorPageSinkProvider.class)
                .setBinding().to(GpfdistPageSinkProvider.class).in(Scopes.SINGLETON);

        binder.bind(GpfdistLoadMetadataFactory.class).to(GpfdistLoadMetadataFactoryImpl.class).in(Scopes.SINGLETON);
        binder.bind(GpfdistUnloadMetadataFactory.class).to(GpfdistUnloadMetadataFactoryImpl.class).in(Scopes.SINGLETON);
        binder.bind(GpfdistLocationFactory.class).to(GpfdistLocationFactoryImpl.class).in(Scopes.SINGLETON);

        // TypeLiteral keeps the generic argument, so ContextManager<ReadContext> and
        // ContextManager<WriteContext> are distinct keys bound to separate singleton managers.
        binder.bind(new TypeLiteral<ContextManager<ReadContext>>() {}).to(ReadContextManager.class).in(Scopes.SINGLETON);
        binder.bind(new TypeLiteral<ContextManager<WriteContext>>() {}).to(WriteContextManager.class).in(Scopes.SINGLETON);

        // A TypeLiteral likewise keys the String-typed input data processor factory.
        binder.bind(new TypeLiteral<InputDataProcessorFactory<String>>() {}).to(GpfdistInputDataProcessorFactory.class).in(Scopes.SINGLETON);
        binder.bind(PageProcessorFactory.class).to(GpfdistPageProcessorFactory.class).in(Scopes.SINGLETON);

        // NodeInfo is built from the NodeConfig provided by getNodeConfig, and the HTTP server
        // setup uses it; singleton scope gives one shared instance of each.
        binder.bind(NodeInfo.class).in(Scopes.SINGLETON);
        binder.bind(HttpServerInfo.class).in(Scopes.SINGLETON);
        // Exports the server as a JMX MBean under a name generated from the HttpServer class and
        // the adb-gpfdist-server qualifier.
        ExportBinder.newExporter(binder).export(HttpServer.class).as(generator -> generator.generatedNameOf(HttpServer.class, "adb-gpfdist-server"));
        // The provider builds the HTTP server named adb-gpfdist-server; singleton scope gives one
        // such server per injector.
        binder.bind(HttpServer.class).toProvider(new HttpServerProvider("adb-gpfdist-server", Optional.empty())).in(Scopes.SINGLETON);
    }

    /**
     * Returns a MapBinder from external table type to create factory; calls with the same binder
     * add to one shared map, which can be injected as Map<ExternalTableType,
     * CreateExternalTableQueryFactory>.
     */
    public static MapBinder<ExternalTableType, CreateExternalTableQueryFactory> externalTableQueriesFactoryMap(Binder binder)
    {
        return MapBinder.newMapBinder(binder, ExternalTableType.class, CreateExternalTableQueryFactory.class);
    }

    @Provides
    @Singleton
    public static NodeConfig getNodeConfig(GpfdistServerConfig config, NodeManager nodeManager)
    {
        // A configured server host takes precedence; otherwise the current Trino node's host is
        // used.
        String internalHost = config.getServerHost() != null ? config.getServerHost() : nodeManager.getCurrentNode().getHost();
        // The external host falls back to the internal one, so with neither configured both equal
        // the Trino node's host.
        String externalHost = config.getServerExternalHost() != null ? config.getServerExternalHost() : internalHost;

        // Uses a fixed environment name and the Trino node's identifier as node id, so the gpfdist
        // server reports the same id as the Trino node.
        return new NodeConfig()
                .setEnvironment("adb_gpfdist")
                .setNodeId(nodeManager.getCurrentNode().getNodeIdentifier())
                .setNodeInternalAddress(internalHost)
                .setNodeExternalAddress(externalHost);
    }
}
