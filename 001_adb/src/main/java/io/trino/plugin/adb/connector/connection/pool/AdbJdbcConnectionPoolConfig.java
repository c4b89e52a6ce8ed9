/*
 * Holds the configuration-bound settings for per-user JDBC pools: how many users' pools to cache,
 * how many connections each pool may hold, how long an unused user pool is kept, and how long one
 * connection may live. Setters return this for chaining. The getters carry validation bounds of at
 * least 1, or at least one second for durations.
 */
package io.trino.plugin.adb.connector.connection.pool;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.units.Duration;
import io.airlift.units.MinDuration;

import jakarta.validation.constraints.Min;

import java.util.concurrent.TimeUnit;

public class AdbJdbcConnectionPoolConfig
{
    /**
     * Becomes the maximum size of the pool cache, so beyond 100 users an entry is evicted and
     * queued for closing.
     */
    private int maxUsers = 100;
    /**
     * Depends on the host: on a machine reporting 8 available processors, each user pool may hold
     * up to 8 connections by default.
     */
    private int maxUserConnections = Runtime.getRuntime().availableProcessors();
    /**
     * Used as the cache's expire-after-access time, so it counts from the last lookup of a user's
     * pool, not from its creation.
     */
    private Duration userTtl = new Duration(5.0D, TimeUnit.MINUTES);
    /**
     * Becomes each connection's Hikari maximum lifetime, after which the pool retires that
     * connection and replaces it.
     */
    private Duration connectionTtl = new Duration(5.0D, TimeUnit.MINUTES);

    @Min(1L)
    public int getMaxUsers()
    {
        return this.maxUsers;
    }

    @Config("adb.jdbc.connection-pool.max-users")
    @ConfigDescription("The maximum amount of users for which to cache connections. Default is 100")
    public AdbJdbcConnectionPoolConfig setMaxUsers(int maxUsers)
    {
        this.maxUsers = maxUsers;
        return this;
    }

    @Min(1L)
    public int getMaxUserConnections()
    {
        return this.maxUserConnections;
    }

    @Config("adb.jdbc.connection-pool.max-user-connections")
    @ConfigDescription("Maximum connections per user. Default is amount of available processors")
    public AdbJdbcConnectionPoolConfig setMaxUserConnections(int maxUserConnections)
    {
        this.maxUserConnections = maxUserConnections;
        return this;
    }

    @MinDuration("1s")
    public Duration getUserTtl()
    {
        return this.userTtl;
    }

    @Config("adb.jdbc.connection-pool.user-ttl")
    @ConfigDescription("For how long to keep a connection pool for a user. Default is 5 minutes")
    public AdbJdbcConnectionPoolConfig setUserTtl(Duration userTtl)
    {
        this.userTtl = userTtl;
        return this;
    }

    @MinDuration("1s")
    public Duration getConnectionTtl()
    {
        return this.connectionTtl;
    }

    @Config("adb.jdbc.connection-pool.connection-ttl")
    @ConfigDescription("Maximum connection TTL. Default is 5 minutes")
    public AdbJdbcConnectionPoolConfig setConnectionTtl(Duration connectionTtl)
    {
        this.connectionTtl = connectionTtl;
        return this;
    }
}
