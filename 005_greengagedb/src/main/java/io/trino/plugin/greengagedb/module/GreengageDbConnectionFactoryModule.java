/*
 * Binds the pool settings and provides the single JDBC connection factory that the base JDBC code
 * injects under @ForBaseJdbc. Both paths share the same driver properties. The pool path swaps the
 * plain driver factory for a pooled one, limited by a session gate sized from the pool config.
 */
package io.trino.plugin.greengagedb.module;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.opentelemetry.api.OpenTelemetry;
import io.trino.plugin.greengagedb.config.GreengageDbConnectionPoolConfig;
import io.trino.plugin.greengagedb.gpfdist.common.GreengageDbGpfdistSessionConfigurer;
import io.trino.plugin.jdbc.BaseJdbcConfig;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.DriverConnectionFactory;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.credential.CredentialProvider;
import io.trino.plugin.jdbc.credential.DefaultCredentialPropertiesProvider;

import java.util.Properties;

import org.postgresql.Driver;
import org.postgresql.PGProperty;

/**
 * Provides the catalog's JDBC connection factory: the plain driver factory, or the per-user pool
 * behind the session gate when greengagedb.connection-pool.enabled is set.
 */
public class GreengageDbConnectionFactoryModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        // Makes GreengageDbConnectionPoolConfig injectable into the provider method below.
        ConfigBinder.configBinder(binder).bindConfig(GreengageDbConnectionPoolConfig.class);
    }

    @Provides
    @Singleton
    @ForBaseJdbc
    public static ConnectionFactory getConnectionFactory(
            BaseJdbcConfig config,
            CredentialProvider credentialProvider,
            GreengageDbConnectionPoolConfig poolConfig,
            OpenTelemetry openTelemetry)
    {
        Properties connectionProperties = new Properties();
        // The PostgreSQL driver rewrites batched INSERT statements into multi-row INSERTs, which
        // cuts round trips for batched writes.
        connectionProperties.put(PGProperty.REWRITE_BATCHED_INSERTS.getName(), "true");
        // The gpfdist text codecs read and write values in the ISO, UTC formats these options fix.
        connectionProperties.put(PGProperty.OPTIONS.getName(), GreengageDbGpfdistSessionConfigurer.STARTUP_OPTIONS);

        if (!poolConfig.isEnabled()) {
            return DriverConnectionFactory.builder(new Driver(), config.getConnectionUrl(), credentialProvider)
                    .setConnectionProperties(connectionProperties)
                    .setOpenTelemetry(openTelemetry)
                    .build();
        }
        // A max-size of 0 turns the session limit off.
        int maxSize = poolConfig.getMaxSize() == 0 ? Integer.MAX_VALUE : poolConfig.getMaxSize();
        // Credentials enter through a properties provider that wraps the same CredentialProvider
        // the driver path uses.
        return new GreengageDbPoolConnectionFactory(
                config.getConnectionUrl(),
                connectionProperties,
                new DefaultCredentialPropertiesProvider(credentialProvider),
                new GreengageDbSessionGate(maxSize, poolConfig.getMaxPerTrinoUser()),
                openTelemetry);
    }
}
