/*
 * Builds a Trino query runner whose greengagedb catalog points at a running GreenplumStandIn, for
 * the tests and for main(). builder() wraps a DistributedQueryRunner.Builder whose session
 * defaults to the greengagedb catalog and public schema, and seeds its connector properties from
 * catalogProperties(). Callers may add or override properties before build(), which installs the
 * plugins and creates the catalog. The server's JDBC URL is read when the builder is created, so
 * main() and the tests start the server first.
 */
package io.trino.plugin.greengagedb;

import com.google.common.collect.ImmutableMap;

import io.airlift.log.Logger;
import io.trino.Session;
import io.trino.stubs.geospatial.GeospatialPluginStandIn;
import io.trino.stubs.greenplum.GreenplumStandIn;
import io.trino.testing.DistributedQueryRunner;

import java.util.HashMap;
import java.util.Map;

import static io.trino.testing.TestingSession.testSessionBuilder;

/**
 * A Trino server with the greengagedb plugin and one catalog on the Greenplum stand-in. main()
 * starts both and keeps them running, for use with the Trino CLI on localhost:8080.
 */
public final class GreengageDbQueryRunner
{
    /**
     * Serves as both the catalog name and the session's default catalog, and tests use it to scope
     * their catalog session properties.
     */
    public static final String CATALOG = "greengagedb";

    private GreengageDbQueryRunner() {}

    public static Builder builder(GreenplumStandIn server)
    {
        return new Builder(server);
    }

    /**
     * The properties a user puts in etc/catalog/greengagedb.properties for this server.
     */
    public static Map<String, String> catalogProperties(GreenplumStandIn server)
    {
        return ImmutableMap.of(
                "connection-url", server.getJdbcUrl(),
                "connection-user", GreenplumStandIn.USER,
                "connection-password", "");
    }

    public static final class Builder
            extends DistributedQueryRunner.Builder<Builder>
    {
        /**
         * Seeded in the constructor, so a later addConnectorProperty() with the same key replaces
         * the seeded value.
         */
        private final Map<String, String> connectorProperties = new HashMap<>();

        private Builder(GreenplumStandIn server)
        {
            // With a default catalog and schema, the tests can name tables without qualifying
            // them, such as orders for greengagedb.public.orders.
            super(testSessionBuilder()
                    .setCatalog(CATALOG)
                    .setSchema("public")
                    .build());
            connectorProperties.putAll(catalogProperties(server));
        }

        public Builder addConnectorProperty(String key, String value)
        {
            connectorProperties.put(key, value);
            return this;
        }

        @Override
        public DistributedQueryRunner build()
                throws Exception
        {
            DistributedQueryRunner queryRunner = super.build();
            // If installing a plugin or creating the catalog throws, the runner is closed before
            // the error is rethrown, so a failed build leaves no servers running.
            try {
                queryRunner.installPlugin(new GeospatialPluginStandIn());
                queryRunner.installPlugin(new GreengageDbPlugin());
                queryRunner.createCatalog(CATALOG, "greengagedb", connectorProperties);
                return queryRunner;
            }
            catch (Throwable e) {
                queryRunner.close();
                throw e;
            }
        }
    }

    /**
     * Returns the builder rather than a Session so callers can add properties before build(); it
     * sets read_mode and scan_parallelism for CATALOG only.
     */
    public static Session.SessionBuilder jdbcSingleSplitSession(Session session)
    {
        return Session.builder(session)
                .setCatalogSessionProperty(CATALOG, "read_mode", "JDBC")
                .setCatalogSessionProperty(CATALOG, "scan_parallelism", "SINGLE");
    }

    public static void main(String[] args)
            throws Exception
    {
        GreenplumStandIn server = new GreenplumStandIn();
        server.start();
        // The fixed port lets the CLI connect, and registerResource hands the server to the runner
        // so that closing the runner also closes it.
        DistributedQueryRunner queryRunner = builder(server)
                .addCoordinatorProperty("http-server.http.port", "8080")
                .registerResource(server)
                .build();
        Logger log = Logger.get(GreengageDbQueryRunner.class);
        log.info("======== SERVER STARTED ========");
        log.info("\n====\n%s\nGreenplum stand-in: %s\n====", queryRunner.getCoordinator().getBaseUrl(), server.getJdbcUrl());
    }
}
