package io.trino.plugin.adb;

import com.google.common.collect.ImmutableMap;

import io.airlift.log.Logger;
import io.airlift.log.Logging;
import io.trino.stubs.greenplum.GreenplumStandIn;
import io.trino.testing.DistributedQueryRunner;

import java.util.Map;

import static io.trino.testing.TestingSession.testSessionBuilder;

/**
 * Starts a Trino server with the plugin and an {@code adb} catalog on the Greenplum stand-in.
 */
public final class AdbQueryRunner
{
    public static final String CATALOG = "adb";

    private AdbQueryRunner() {}

    /**
     * What a user puts in etc/catalog/adb.properties to reach the database.
     */
    public static Map<String, String> catalogProperties(GreenplumStandIn greenplum)
    {
        // A write that reads from the same catalog holds a pooled connection per writer and per
        // read split at once, more than the default pool size (one per processor) on small machines.
        return ImmutableMap.of(
                "connection-url", greenplum.getJdbcUrl(),
                "connection-user", GreenplumStandIn.USER,
                "adb.jdbc.connection-pool.max-user-connections", "8");
    }

    public static DistributedQueryRunner createQueryRunner(GreenplumStandIn greenplum, Map<String, String> extraCatalogProperties, Map<String, String> coordinatorProperties)
            throws Exception
    {
        DistributedQueryRunner queryRunner = DistributedQueryRunner.builder(testSessionBuilder().setCatalog(CATALOG).setSchema("public").build())
                .setWorkerCount(0)
                .setCoordinatorProperties(coordinatorProperties)
                .build();
        try {
            queryRunner.installPlugin(new AdbPlugin());
            queryRunner.createCatalog(CATALOG, "adb", ImmutableMap.<String, String>builder()
                    .putAll(catalogProperties(greenplum))
                    .putAll(extraCatalogProperties)
                    .buildOrThrow());
            return queryRunner;
        }
        catch (Throwable e) {
            queryRunner.close();
            throw e;
        }
    }

    public static void main(String[] args)
            throws Exception
    {
        Logging.initialize();
        GreenplumStandIn greenplum = new GreenplumStandIn();
        greenplum.start();
        DistributedQueryRunner queryRunner = createQueryRunner(greenplum, ImmutableMap.of(), ImmutableMap.of("http-server.http.port", "8080"));
        Logger log = Logger.get(AdbQueryRunner.class);
        log.info("======== SERVER STARTED ========");
        log.info("Trino: %s, catalog %s on %s", queryRunner.getCoordinator().getBaseUrl(), CATALOG, greenplum.getJdbcUrl());
        Thread.currentThread().join();
    }
}
