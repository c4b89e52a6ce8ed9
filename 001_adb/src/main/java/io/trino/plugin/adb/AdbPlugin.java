/*
 * Registers one connector factory named adb. Its Guice module is supplied through a lambda, and
 * the lambda merges four modules into one configuration-aware module: credential lookup, identity
 * cache mapping keyed on extra credentials, the ADB client bindings and the connection-factory
 * bindings.
 */
package io.trino.plugin.adb;

import com.google.common.collect.ImmutableList;

import io.airlift.configuration.ConfigurationAwareModule;
import io.trino.plugin.adb.connector.AdbClientModule;
import io.trino.plugin.adb.connector.AdbConnectorFactory;
import io.trino.plugin.adb.connector.connection.AdbConnectionFactoryModule;
import io.trino.plugin.jdbc.ExtraCredentialsBasedIdentityCacheMappingModule;
import io.trino.plugin.jdbc.credential.CredentialProviderModule;
import io.trino.spi.Plugin;
import io.trino.spi.connector.ConnectorFactory;

public class AdbPlugin
        implements Plugin
{
    private static final String PLUGIN_NAME = "adb";

    @Override
    public Iterable<ConnectorFactory> getConnectorFactories()
    {
        return ImmutableList.of(new AdbConnectorFactory(
                PLUGIN_NAME,
                () -> ConfigurationAwareModule.combine(
                        new CredentialProviderModule(),
                        new ExtraCredentialsBasedIdentityCacheMappingModule(),
                        new AdbClientModule(),
                        new AdbConnectionFactoryModule())));
    }
}
