/*
 * Binds the optional user name and password of the cluster connection; both stay null unless their
 * properties are set.
 */
package io.trino.plugin.aerospike.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.configuration.ConfigSecuritySensitive;

/**
 * Credentials of the cluster connection, used when a session gives none of its own.
 */
public class AerospikeClientPolicyConfig
{
    private String user;
    private String password;

    public String getUser()
    {
        return user;
    }

    @Config("aerospike.client-policy.user")
    @ConfigDescription("User name for a cluster with security enabled")
    public AerospikeClientPolicyConfig setUser(String user)
    {
        this.user = user;
        return this;
    }

    public String getPassword()
    {
        return password;
    }

    @Config("aerospike.client-policy.password")
    @ConfigSecuritySensitive
    @ConfigDescription("Password of that user")
    public AerospikeClientPolicyConfig setPassword(String password)
    {
        this.password = password;
        return this;
    }
}
