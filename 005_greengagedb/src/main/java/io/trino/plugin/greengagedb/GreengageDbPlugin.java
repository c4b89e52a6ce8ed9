/*
 * Registers two JDBC connector factories, named "greengagedb" and "adb", that are built from the
 * same four Guice modules, so a catalog using either name behaves the same. Each factory gets a
 * supplier that combines the credential provider, the extra-credentials identity cache mapping,
 * the client module and the connection-factory module.
 */
package io.trino.plugin.greengagedb;

import io.airlift.configuration.ConfigurationAwareModule;
import io.trino.plugin.greengagedb.module.GreengageDbClientModule;
import io.trino.plugin.greengagedb.module.GreengageDbConnectionFactoryModule;
import io.trino.plugin.jdbc.ExtraCredentialsBasedIdentityCacheMappingModule;
import io.trino.plugin.jdbc.JdbcConnectorFactory;
import io.trino.plugin.jdbc.credential.CredentialProviderModule;
import io.trino.spi.Plugin;
import io.trino.spi.connector.ConnectorFactory;

import java.util.Set;
import java.util.stream.Collectors;

public class GreengageDbPlugin
        implements Plugin
{
    @Override
    public Iterable<ConnectorFactory> getConnectorFactories()
    {
        // Set.of fixes no iteration order, so the returned set lists the two factories in no
        // particular order; each name is mapped to its own factory and module supplier.
        return Set.of("greengagedb", "adb").stream()
                .map(name -> new JdbcConnectorFactory(
                        name,
                        () -> ConfigurationAwareModule.combine(
                                new CredentialProviderModule(),
                                new ExtraCredentialsBasedIdentityCacheMappingModule(),
                                new GreengageDbClientModule(),
                                new GreengageDbConnectionFactoryModule())))
                .collect(Collectors.toSet());
    }
}
