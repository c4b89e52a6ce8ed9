/*
 * Keeps one Hikari pool per remote-user cache key, built lazily in get and held in a cache bounded
 * by size and time since last access. Pools leaving the cache are not closed at once: the removal
 * listener queues them. A fixed-rate task started by enable drains that queue, closing only pools
 * with no active connections, so borrowed connections are not cut off. close invalidates every
 * entry and makes one immediate drain; shutdown stops the cleanup thread itself.
 */
package io.trino.plugin.adb.connector.connection.pool;

import com.google.common.cache.CacheBuilder;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.airlift.concurrent.Threads;
import io.trino.cache.NonKeyEvictableCache;
import io.trino.cache.SafeCaches;
import io.trino.plugin.adb.connector.connection.AdbDataSource;
import io.trino.plugin.base.cache.identity.IdentityCacheMapping;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.catalog.CatalogName;
import io.trino.spi.connector.ConnectorSession;

import jakarta.annotation.PreDestroy;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AdbJdbcDataSourcePool
        implements JdbcDataSourcePool
{
    private static final long CLEANUP_INITIAL_DELAY_SECONDS = 10L;
    private static final long CLEANUP_PERIOD_SECONDS = 10L;
    /**
     * An entry leaves this queue only when tryCloseDataSource succeeds; a pool still lending
     * connections is retried on every later drain.
     */
    private final Queue<CachedDataSourceEntry> removedEntries = new ConcurrentLinkedQueue<>();
    private final AdbJdbcConnectionPoolConfig poolConfig;
    private final ConnectionFactory delegate;
    private final CatalogName catalogName;
    private final IdentityCacheMapping identityCacheMapping;
    private final NonKeyEvictableCache<IdentityCacheMapping.IdentityCacheKey, CachedDataSourceEntry> cache;
    private final ScheduledExecutorService cleanupExecutor;
    private ScheduledFuture<?> cleanupFuture;

    public AdbJdbcDataSourcePool(AdbJdbcConnectionPoolConfig config, ConnectionFactory delegate,
            CatalogName catalogName, IdentityCacheMapping identityCacheMapping)
    {
        this.delegate = delegate;
        this.poolConfig = config;
        this.catalogName = catalogName;
        this.identityCacheMapping = identityCacheMapping;
        // Guava applies expiry lazily during cache operations or cleanUp, so the scheduled cleanUp
        // call is what evicts idle users when no requests arrive.
        this.cache = SafeCaches.buildNonEvictableCacheWithWeakInvalidateAll(CacheBuilder.newBuilder()
                .maximumSize(this.poolConfig.getMaxUsers())
                .expireAfterAccess(this.poolConfig.getUserTtl().toMillis(), TimeUnit.MILLISECONDS)
                .removalListener((entry) -> {
                    // Guava calls this for explicit invalidation and for size or time eviction
                    // alike, so a pool leaving the cache lands in the close queue.
                    this.removedEntries.add(entry.getValue());
                }));
        // A single daemon thread per catalog, which does not keep the JVM from exiting.
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor(
                Threads.daemonThreadsNamed(String.format("adb-jdbc-connection-pool-cleanup-%s", catalogName)));
    }

    public void enable()
    {
        // Prevents a second task when enable is called again; close resets the field so a later
        // enable can start it anew.
        if (this.cleanupFuture == null) {
            // Periodically evict expired pools and close those that no longer have active connections
            this.cleanupFuture = this.cleanupExecutor.scheduleAtFixedRate(() -> {
                this.cache.cleanUp();
                this.removedEntries.removeIf(CachedDataSourceEntry::tryCloseDataSource);
            }, CLEANUP_INITIAL_DELAY_SECONDS, CLEANUP_PERIOD_SECONDS, TimeUnit.SECONDS);
        }

    }

    public CachedDataSourceEntry get(ConnectorSession session)
    {
        // Sessions mapping to the same key share one pool, whose AdbDataSource keeps the session
        // that first created it.
        IdentityCacheMapping.IdentityCacheKey key = this.identityCacheMapping.getRemoteUserCacheKey(session);

        try {
            return this.cache.get(key, () -> {
                HikariConfig config = new HikariConfig();
                config.setDataSource(new AdbDataSource(this.delegate, session));
                config.setRegisterMbeans(true);
                // For example, catalog adb and key hash 42 give the pool name adb_42; with MBeans
                // registered, this name also labels the pool's management bean.
                config.setPoolName(this.catalogName.toString() + "_" + key.hashCode());
                config.setMaximumPoolSize(this.poolConfig.getMaxUserConnections());
                config.setMaxLifetime(this.poolConfig.getConnectionTtl().toMillis());
                return new AdbCachedDataSourceEntry(new HikariDataSource(config));
            });
        }
        catch (Throwable e) {
            // Any failure while loading, including a pool that cannot be built, surfaces as a
            // Trino internal error with the original cause attached.
            throw new TrinoException(StandardErrorCode.GENERIC_INTERNAL_ERROR, e.getMessage(), e);
        }
    }

    public void close()
            throws Exception
    {
        try {
            this.cache.invalidateAll();
            if (this.cleanupFuture != null) {
                // Passing true interrupts a drain that is running at that moment.
                this.cleanupFuture.cancel(true);
                this.cleanupFuture = null;
            }
            // With the cleanup task cancelled, the invalidated pools are closed here; those still
            // lending connections stay queued for a later enable.
            this.removedEntries.removeIf(CachedDataSourceEntry::tryCloseDataSource);

        }
        catch (Exception e) {
            throw new RuntimeException("Failed to close adb jdbc connection pool: " + e.getMessage(), e);
        }
    }

    @PreDestroy
    public void shutdown()
    {
        // After this the executor rejects new tasks, so enable can no longer schedule cleanup.
        this.cleanupExecutor.shutdownNow();
    }
}
