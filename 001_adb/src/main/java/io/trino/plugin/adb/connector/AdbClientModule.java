/*
 * Wires the ADB connector's client side as a Guice module. It binds the metadata, type-mapping,
 * statistics and split-source services as singletons, and registers config classes, property
 * providers, a collation-aware query builder and the query table function. It then installs the
 * data-format, decimal and join-pushdown modules. The plugin config is built during setup, so its
 * values choose which transfer modules join the injector, and setup fails for any protocol other
 * than GPFDIST.
 */
package io.trino.plugin.adb.connector;

import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.trino.plugin.adb.AdbModule;
import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.adb.connector.cursor.GpCursorModule;
import io.trino.plugin.adb.connector.datatype.mapper.DataTypeMapper;
import io.trino.plugin.adb.connector.datatype.mapper.DataTypeMapperImpl;
import io.trino.plugin.adb.connector.encode.DataFormatModule;
import io.trino.plugin.adb.connector.metadata.AdbMetadataDao;
import io.trino.plugin.adb.connector.metadata.impl.AdbMetadataDaoImpl;
import io.trino.plugin.adb.connector.protocol.TransferDataProtocol;
import io.trino.plugin.adb.connector.protocol.gpfdist.GpfdistModule;
import io.trino.plugin.adb.connector.query.CollationAwareQueryBuilder;
import io.trino.plugin.adb.connector.table.AdbCreateTableStorageConfig;
import io.trino.plugin.adb.connector.table.AdbTableProperties;
import io.trino.plugin.adb.connector.table.SplitSourceManager;
import io.trino.plugin.adb.connector.table.SplitSourceManagerImpl;
import io.trino.plugin.adb.connector.table.StatisticsManager;
import io.trino.plugin.adb.connector.table.StatisticsManagerImpl;
import io.trino.plugin.jdbc.DecimalModule;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcJoinPushdownSupportModule;
import io.trino.plugin.jdbc.JdbcStatisticsConfig;
import io.trino.plugin.jdbc.QueryBuilder;
import io.trino.plugin.jdbc.ptf.Query;
import io.trino.spi.function.table.ConnectorTableFunction;

public class AdbClientModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        binder.bind(AdbMetadataDao.class).to(AdbMetadataDaoImpl.class).in(Scopes.SINGLETON);
        binder.bind(DataTypeMapper.class).to(DataTypeMapperImpl.class).in(Scopes.SINGLETON);
        binder.bind(StatisticsManager.class).to(StatisticsManagerImpl.class).in(Scopes.SINGLETON);
        binder.bind(SplitSourceManager.class).to(SplitSourceManagerImpl.class).in(Scopes.SINGLETON);
        // AdbSqlClient is exposed as JdbcClient only under the ForBaseJdbc qualifier, so injection
        // points must ask for that annotation to receive it.
        binder.bind(JdbcClient.class).annotatedWith(ForBaseJdbc.class).to(AdbSqlClient.class).in(Scopes.SINGLETON);
        // Airlift fills each registered config class from catalog properties; AdbPushdownConfig
        // then supplies the defaults of AdbPushdownSessionProperties.
        ConfigBinder.configBinder(binder).bindConfig(AdbCreateTableStorageConfig.class);
        ConfigBinder.configBinder(binder).bindConfig(JdbcStatisticsConfig.class);
        ConfigBinder.configBinder(binder).bindConfig(AdbPushdownConfig.class);
        AdbModule.bindSessionPropertiesProvider(binder, AdbSessionProperties.class);
        AdbModule.bindSessionPropertiesProvider(binder, AdbPushdownSessionProperties.class);
        AdbModule.bindTablePropertiesProvider(binder, AdbTableProperties.class);

        // we use CollationAwareQueryBuilder
        OptionalBinder.newOptionalBinder(binder, QueryBuilder.class).setBinding().to(CollationAwareQueryBuilder.class).in(Scopes.SINGLETON);

        // register table function
        Multibinder.newSetBinder(binder, ConnectorTableFunction.class).addBinding().toProvider(Query.class).in(Scopes.SINGLETON);

        // buildConfigObject binds AdbPluginConfig and also returns an instance right away, which
        // the branch below needs before the injector exists.
        AdbPluginConfig pluginConfig = buildConfigObject(AdbPluginConfig.class);

        install(new DataFormatModule());
        install(new DecimalModule());
        install(new JdbcJoinPushdownSupportModule());

        // GpCursorModule is nested under the GPFDIST branch, so the parallel-cursor flag has an
        // effect only with that protocol.
        if (pluginConfig.getDataProtocol() == TransferDataProtocol.GPFDIST) {
            install(new GpfdistModule());
            if (pluginConfig.getGpParallelCursorEnabled()) {
                install(new GpCursorModule());
            }
        }
        else {
            // Throwing here aborts injector creation, so the catalog fails to load instead of
            // running without a transfer module.
            throw new UnsupportedOperationException("Unsupported data protocol: " + pluginConfig.getDataProtocol());
        }
    }
}
