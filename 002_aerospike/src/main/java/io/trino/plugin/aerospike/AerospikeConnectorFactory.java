/*
 * Creates one connector per catalog. It stores the engine's JSON type for AerospikeSession,
 * bootstraps Guice with the JSON module, the engine's TypeManager and AerospikeModule, and returns
 * the connector from the injector.
 */
package io.trino.plugin.aerospike;

import com.google.inject.Injector;

import io.airlift.bootstrap.Bootstrap;
import io.airlift.json.JsonModule;
import io.trino.spi.connector.Connector;
import io.trino.spi.connector.ConnectorContext;
import io.trino.spi.connector.ConnectorFactory;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.TypeId;
import io.trino.spi.type.TypeManager;

import java.util.Map;

import static java.util.Objects.requireNonNull;

public class AerospikeConnectorFactory
        implements ConnectorFactory
{
    @Override
    public String getName()
    {
        return "aerospike";
    }

    @Override
    public Connector create(String catalogName, Map<String, String> config, ConnectorContext context)
    {
        requireNonNull(config, "config is null");
        // A static setting, so it has to be set before initialize builds the injector. Each create
        // call sets it again.
        AerospikeSession.setJsonType(context.getTypeManager().getType(TypeId.of(StandardTypes.JSON)));
        Bootstrap app = new Bootstrap(
                new JsonModule(),
                binder -> binder.bind(TypeManager.class).toInstance(context.getTypeManager()),
                new AerospikeModule(catalogName));

        // initialize fails on any catalog property that no module uses, and leaves logging setup
        // to the server.
        Injector injector = app
                .doNotInitializeLogging()
                .setRequiredConfigurationProperties(config)
                .initialize();

        return injector.getInstance(AerospikeConnector.class);
    }
}
