package io.trino.plugin.aerospike.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

/**
 * TLS of the cluster connection. The certificates trusted and presented are the JVM's defaults
 * (the javax.net.ssl system properties).
 */
public class AerospikeTLSPolicyConfig
{
    private boolean enabled;

    public boolean isEnabled()
    {
        return enabled;
    }

    @Config("aerospike.tls-policy.enabled")
    @ConfigDescription("Connect to the cluster with TLS; a host of the host list may give its TLS name as host:tls-name:port")
    public AerospikeTLSPolicyConfig setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }
}
