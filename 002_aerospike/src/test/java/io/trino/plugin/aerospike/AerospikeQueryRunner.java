/*
 * Starts a DistributedQueryRunner for the connector: the session defaults to catalog aerospike and
 * schema test, an optional event listener is built from the plugin's own factories, only the
 * plugin's connector factories are installed, and each given catalog is created pointing at the
 * AerospikeStandIn unless it names its own hosts. main runs the same setup with one catalog and
 * the audit-log listener and then blocks, keeping the server up.
 */
package io.trino.plugin.aerospike;

import com.google.common.collect.ImmutableMap;

import io.airlift.log.Logger;
import io.trino.spi.Plugin;
import io.trino.spi.connector.ConnectorFactory;
import io.trino.spi.eventlistener.EventListener;
import io.trino.spi.eventlistener.EventListenerFactory;
import io.trino.stubs.aerospike.AerospikeStandIn;
import io.trino.testing.DistributedQueryRunner;
import io.trino.testing.QueryRunner;
import io.trino.testing.TestingEventListenerContext;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static io.trino.testing.TestingSession.testSessionBuilder;

/**
 * A Trino server with the aerospike catalog. Catalog and event-listener settings are given as a
 * user writes them in etc/catalog/aerospike.properties and etc/event-listener.properties.
 */
public final class AerospikeQueryRunner
{
    public static final String NAMESPACE = "test";

    private AerospikeQueryRunner() {}

    public static QueryRunner createQueryRunner(
            AerospikeStandIn standIn,
            Map<String, Map<String, String>> catalogs,
            Map<String, String> eventListenerProperties,
            Map<String, String> coordinatorProperties)
            throws Exception
    {
        AerospikePlugin plugin = new AerospikePlugin();
        // With this default catalog and schema, tests can name sets without qualification.
        DistributedQueryRunner.Builder<?> builder = DistributedQueryRunner.builder(testSessionBuilder()
                        .setCatalog("aerospike")
                        .setSchema(NAMESPACE)
                        .build())
                .setCoordinatorProperties(coordinatorProperties);
        // No listener properties means no event listener at all, which is what the two-argument
        // overload passes.
        if (!eventListenerProperties.isEmpty()) {
            builder.setEventListener(createEventListener(plugin, eventListenerProperties));
        }
        QueryRunner queryRunner = builder.build();
        // If installing the plugin or creating a catalog fails, the runner is closed before the
        // failure is rethrown so its servers do not stay running.
        try {
            // Only the connector: the testing server would also start every event listener of the
            // plugin with empty settings, which a server does not.
            queryRunner.installPlugin(new Plugin()
            {
                @Override
                public Iterable<ConnectorFactory> getConnectorFactories()
                {
                    return plugin.getConnectorFactories();
                }
            });
            for (Map.Entry<String, Map<String, String>> catalog : catalogs.entrySet()) {
                // Copied because the caller's map may be immutable and is changed below.
                Map<String, String> properties = new HashMap<>(catalog.getValue());
                // A catalog without aerospike.hostlist gets the AerospikeStandIn's host and port.
                properties.putIfAbsent("aerospike.hostlist", standIn.getHost() + ":" + standIn.getPort());
                // connector.name is passed apart from the other properties; a catalog without it
                // passes null as the connector name.
                String connectorName = properties.remove("connector.name");
                queryRunner.createCatalog(catalog.getKey(), connectorName, properties);
            }
            return queryRunner;
        }
        catch (Throwable e) {
            queryRunner.close();
            throw e;
        }
    }

    public static QueryRunner createQueryRunner(AerospikeStandIn standIn, Map<String, String> catalogProperties)
            throws Exception
    {
        return createQueryRunner(standIn, ImmutableMap.of("aerospike", catalogProperties), ImmutableMap.of(), ImmutableMap.of());
    }

    private static EventListener createEventListener(Plugin plugin, Map<String, String> properties)
    {
        Map<String, String> config = new HashMap<>(properties);
        // The listener name is taken out so the factory gets only its own settings; if absent it
        // is null, matches no factory and ends in the exception below.
        String name = config.remove("event-listener.name");
        for (EventListenerFactory factory : plugin.getEventListenerFactories()) {
            if (factory.getName().equals(name)) {
                return factory.create(config, new TestingEventListenerContext());
            }
        }
        throw new IllegalArgumentException("No event listener named " + name);
    }

    public static void main(String[] args)
            throws Exception
    {
        AerospikeStandIn standIn = new AerospikeStandIn();
        standIn.start();
        // The audit log goes to the JVM temporary directory.
        Path auditLog = Path.of(System.getProperty("java.io.tmpdir"), "aerospike-audit.log");

        // etc/catalog/aerospike.properties
        Map<String, String> catalog = ImmutableMap.of(
                "connector.name", "aerospike",
                "aerospike.hostlist", standIn.getHost() + ":" + standIn.getPort(),
                "aerospike.split-number", "16");
        // etc/event-listener.properties
        Map<String, String> eventListener = ImmutableMap.of(
                "event-listener.name", "aerospike-audit-log",
                "audit-log.path", auditLog.toString(),
                "audit-log.max-size", "134217728",
                "audit-log.max-history", "24");

        // Fixes the coordinator's HTTP port at 8080 so the logged URL is the same on every run.
        QueryRunner queryRunner = createQueryRunner(
                standIn,
                ImmutableMap.of("aerospike", catalog),
                eventListener,
                ImmutableMap.of("http-server.http.port", "8080"));

        Logger log = Logger.get(AerospikeQueryRunner.class);
        log.info("======== SERVER STARTED ========");
        log.info("Aerospike stand-in: %s:%s", standIn.getHost(), standIn.getPort());
        log.info("Audit log: %s", auditLog);
        log.info("\n====\n%s\n====", ((DistributedQueryRunner) queryRunner).getCoordinator().getBaseUrl());
        // Joining the current thread never returns, so main keeps the server running until the
        // process is stopped.
        Thread.currentThread().join();
    }
}
