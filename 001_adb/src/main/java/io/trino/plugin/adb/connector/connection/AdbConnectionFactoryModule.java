/*
 * Guice module that binds the connection and pool config classes and provides the connector's base
 * connection factory. The provider builds a factory on the PostgreSQL driver from the configured
 * URL and credentials, with batched insert rewriting turned on. When pooling is enabled it wraps
 * that factory in the cached factory, handing the pool the delegate, the catalog name and the
 * identity mapping. Otherwise it returns the driver factory itself. The provider is a singleton,
 * so each injector builds only one factory and, when enabled, one pool.
 */
package io.trino.plugin.adb.connector.connection;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.opentelemetry.api.OpenTelemetry;
import io.trino.plugin.adb.connector.connection.pool.AdbJdbcConnectionPoolConfig;
import io.trino.plugin.adb.connector.connection.pool.AdbJdbcDataSourcePool;
import io.trino.plugin.base.cache.identity.IdentityCacheMapping;
import io.trino.plugin.jdbc.BaseJdbcConfig;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.DriverConnectionFactory;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.credential.CredentialProvider;
import io.trino.spi.catalog.CatalogName;

import java.util.Properties;

import org.postgresql.Driver;
import org.postgresql.PGProperty;

public class AdbConnectionFactoryModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        // Binding both config classes lets the provider below receive them filled from
        // configuration properties.
        ConfigBinder.configBinder(binder).bindConfig(AdbConnectionConfig.class);
        ConfigBinder.configBinder(binder).bindConfig(AdbJdbcConnectionPoolConfig.class);
    }

    @Provides
    @Singleton
    @ForBaseJdbc
    public static ConnectionFactory getConnectionFactory(
            BaseJdbcConfig config,
            OpenTelemetry openTelemetry,
            CredentialProvider credentialProvider,
            CatalogName catalogName,
            IdentityCacheMapping identityCacheMapping,
            AdbJdbcConnectionPoolConfig connectionPoolConfig,
            AdbConnectionConfig connectionConfig
    )
    {
        Properties connectionProperties = new Properties();
        // BatchInsert
        connectionProperties.put(PGProperty.REWRITE_BATCHED_INSERTS.getName(), "true");

        // This factory is returned as is when pooling is off, and serves as the pool's source of
        // connections when pooling is on.
        ConnectionFactory delegate = DriverConnectionFactory
                .builder(new Driver(), config.getConnectionUrl(), credentialProvider)
                .setConnectionProperties(connectionProperties)
                .setOpenTelemetry(openTelemetry)
                .build();

        // Building AdbCachedJdbcConnectionFactory also enables the pool it is given.
        if (connectionConfig.getConnectionPoolEnabled()) {
            return new AdbCachedJdbcConnectionFactory(
                    connectionConfig,
                    new AdbJdbcDataSourcePool(
                            connectionPoolConfig,
                            delegate,
                            catalogName,
                            identityCacheMapping));
        }
        return delegate;
    }
}
