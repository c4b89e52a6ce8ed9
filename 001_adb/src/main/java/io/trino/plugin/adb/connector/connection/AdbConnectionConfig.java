/*
 * Holds two connection settings bound from configuration: whether to use the connection pool,
 * which is on by default, and how long openConnection keeps trying, which defaults to 30 seconds.
 * The setters return this so calls can chain.
 */
package io.trino.plugin.adb.connector.connection;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.units.Duration;

import java.util.concurrent.TimeUnit;

public class AdbConnectionConfig
{
    /**
     * When false, the module returns the plain driver factory with no pool.
     */
    private boolean isConnectionPoolEnabled = true;
    /**
     * Used by the pooled factory as its deadline for retrying openConnection.
     */
    private Duration openConnectionTimeout = new Duration(30, TimeUnit.SECONDS);

    public boolean getConnectionPoolEnabled()
    {
        return isConnectionPoolEnabled;
    }

    @Config("adb.jdbc.connection.pool.enabled")
    @ConfigDescription("Using connection pool. Default is true")
    public AdbConnectionConfig setConnectionPoolEnabled(boolean isConnectionPoolEnabled)
    {
        this.isConnectionPoolEnabled = isConnectionPoolEnabled;
        return this;
    }

    public Duration getOpenConnectionTimeout()
    {
        return openConnectionTimeout;
    }

    @Config("adb.jdbc.connection.open-timeout")
    @ConfigDescription("Max time of trying to open connection to adb. Default is 30 seconds")
    public AdbConnectionConfig setOpenConnectionTimeout(Duration openConnectionTimeout)
    {
        this.openConnectionTimeout = openConnectionTimeout;
        return this;
    }
}
