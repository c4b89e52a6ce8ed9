/*
 * Builds one JdbcConnector for each catalog by bootstrapping a new Guice injector from the
 * catalog's properties, its connector context, the base module and the module the supplier
 * returns. The name is what the engine knows this connector factory by.
 */
package io.trino.plugin.adb.connector;

import com.google.inject.Injector;
import com.google.inject.Module;

import io.airlift.bootstrap.Bootstrap;
import io.trino.plugin.adb.AdbModule;
import io.trino.plugin.base.ConnectorContextModule;
import io.trino.plugin.jdbc.JdbcConnector;
import io.trino.spi.connector.Connector;
import io.trino.spi.connector.ConnectorContext;
import io.trino.spi.connector.ConnectorFactory;

import java.util.Map;
import java.util.function.Supplier;

import static io.trino.plugin.base.Versions.checkStrictSpiVersionMatch;
import static java.util.Objects.requireNonNull;

/**
 * Creates one connector per catalog: a fresh injector from the catalog's properties, the base
 * module and the plugin's modules.
 */
public class AdbConnectorFactory
        implements ConnectorFactory
{
    private final String name;
    /**
     * Called again on every create, so each catalog gets its own module instance.
     */
    private final Supplier<Module> modules;

    public AdbConnectorFactory(String name, Supplier<Module> modules)
    {
        this.name = requireNonNull(name, "name is null");
        this.modules = requireNonNull(modules, "modules is null");
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Connector create(String catalogName, Map<String, String> config, ConnectorContext context)
    {
        requireNonNull(config, "config is null");
        // Creation fails when the engine's SPI version differs from the one the plugin was built
        // against.
        checkStrictSpiVersionMatch(context, this);

        // Logging is left to the server, JVM system properties are kept out of the configuration,
        // and initialize() fails if a catalog property is not consumed by any bound config.
        Injector injector = new Bootstrap(
                "io.trino.bootstrap.catalog." + catalogName,
                new ConnectorContextModule(catalogName, context),
                new AdbModule(),
                modules.get())
                .doNotInitializeLogging()
                .disableSystemProperties()
                .setRequiredConfigurationProperties(config)
                .initialize();

        // JdbcConnector is a singleton in the base module, so this is the catalog's single
        // connector.
        return injector.getInstance(JdbcConnector.class);
    }
}
