/*
 * Guice module for the cursor read path. It binds segment connection factories to their provider
 * and sets the connector's page source provider to the cursor-based one. Both bindings are
 * singletons.
 */
package io.trino.plugin.adb.connector.cursor;

import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.google.inject.multibindings.OptionalBinder;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.trino.plugin.adb.connector.cursor.connection.ConnectionFactoryProvider;
import io.trino.plugin.adb.connector.cursor.connection.GpCursorSegmentConnectionFactoryProvider;
import io.trino.plugin.adb.connector.cursor.process.GpCursorPageSourceProvider;
import io.trino.spi.connector.ConnectorPageSourceProvider;

public class GpCursorModule
        extends AbstractConfigurationAwareModule
{
    public void setup(Binder binder)
    {
        binder.bind(ConnectionFactoryProvider.class).to(GpCursorSegmentConnectionFactoryProvider.class).in(Scopes.SINGLETON);
        // setBinding on an OptionalBinder overrides any default set for
        // ConnectorPageSourceProvider, so this module's provider is used whenever the module is
        // installed.
        OptionalBinder.newOptionalBinder(binder,
                ConnectorPageSourceProvider.class).setBinding().to(GpCursorPageSourceProvider.class).in(Scopes.SINGLETON);
    }
}
