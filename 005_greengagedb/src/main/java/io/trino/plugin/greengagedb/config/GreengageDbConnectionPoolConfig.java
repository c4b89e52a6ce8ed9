/*
 * Holds the three connection-pool settings bound from greengagedb.connection-pool.* properties.
 * Each field starts at its Java default, so pooling is off and both limits are 0 unless
 * configured. The @Min(0) checks on the getters reject negative limits at startup while still
 * accepting 0, which the property descriptions give a no-limit meaning.
 */
package io.trino.plugin.greengagedb.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

import jakarta.validation.constraints.Min;

public class GreengageDbConnectionPoolConfig
{
    private boolean enabled;
    private int maxSize;
    private int maxPerTrinoUser;

    public boolean isEnabled()
    {
        return enabled;
    }

    @Config("greengagedb.connection-pool.enabled")
    @ConfigDescription("Reuse GreengageDB master sessions through a per-user connection pool")
    public GreengageDbConnectionPoolConfig setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    /**
     * The two limits are validated separately; nothing here requires maxPerTrinoUser to be no
     * larger than maxSize.
     */
    @Min(0)
    public int getMaxSize()
    {
        return maxSize;
    }

    @Config("greengagedb.connection-pool.max-size")
    @ConfigDescription("Max GreengageDB sessions for one database account on one Trino node. Other requests wait in a queue and do not fail. 0 turns the limit off")
    public GreengageDbConnectionPoolConfig setMaxSize(int maxSize)
    {
        this.maxSize = maxSize;
        return this;
    }

    @Min(0)
    public int getMaxPerTrinoUser()
    {
        return maxPerTrinoUser;
    }

    @Config("greengagedb.connection-pool.max-per-trino-user")
    @ConfigDescription("Max sessions one Trino user can hold inside the budget of a database account. 0 means one Trino user can take the whole budget")
    public GreengageDbConnectionPoolConfig setMaxPerTrinoUser(int maxPerTrinoUser)
    {
        this.maxPerTrinoUser = maxPerTrinoUser;
        return this;
    }
}
