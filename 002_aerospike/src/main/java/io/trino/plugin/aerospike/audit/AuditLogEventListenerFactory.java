/*
 * Registers the audit listener under the name aerospike-audit-log and builds it from the given
 * property map. Each create call starts its own injector that binds the config and a singleton
 * listener.
 */
package io.trino.plugin.aerospike.audit;

import com.google.inject.Injector;
import com.google.inject.Scopes;

import io.airlift.bootstrap.Bootstrap;
import io.airlift.configuration.ConfigBinder;
import io.trino.spi.eventlistener.EventListener;
import io.trino.spi.eventlistener.EventListenerFactory;

import java.util.Map;

public class AuditLogEventListenerFactory implements EventListenerFactory {
    @Override
    public String getName() {
        return "aerospike-audit-log";
    }

    @Override
    public EventListener create(Map<String, String> config, EventListenerContext context) {
        Bootstrap app = new Bootstrap(
                binder -> {
                    ConfigBinder.configBinder(binder).bindConfig(AuditLogEventListenerConfig.class);
                    binder.bind(AuditLogEventListener.class).in(Scopes.SINGLETON);
                }
        );

        // doNotInitializeLogging leaves the server's own logging setup untouched.
        Injector injector = app
                .doNotInitializeLogging()
                .setRequiredConfigurationProperties(config)
                .initialize();

        // Singleton scope holds per injector, so separate create calls still return separate
        // listeners.
        return injector.getInstance(AuditLogEventListener.class);
    }
}
