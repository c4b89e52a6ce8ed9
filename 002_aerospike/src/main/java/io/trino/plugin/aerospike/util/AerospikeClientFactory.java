/*
 * Keeps one cluster client per distinct AuthDetails in a concurrent map, so sessions with equal
 * user and password share a client; the host list is parsed once at construction and reused by
 * every client.
 */
package io.trino.plugin.aerospike.util;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.Host;
import com.aerospike.client.IAerospikeClient;
import com.google.inject.Inject;
import jakarta.annotation.PreDestroy;

import io.trino.plugin.aerospike.AerospikeClientPolicyBuilder;
import io.trino.plugin.aerospike.config.AerospikeClientConfig;
import io.trino.plugin.aerospike.session.AuthDetails;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One cluster client per set of credentials, made on first use and closed on shutdown.
 */
public class AerospikeClientFactory
{
    private static final int DEFAULT_PORT = 3000;

    private final Host[] hosts;
    private final AerospikeClientPolicyBuilder policyBuilder;
    private final Map<AuthDetails, IAerospikeClient> clients = new ConcurrentHashMap<>();

    @Inject
    public AerospikeClientFactory(AerospikeClientConfig config, AerospikeClientPolicyBuilder policyBuilder)
    {
        // Hosts given without a port get 3000.
        this.hosts = Host.parseHosts(config.getHostList(), DEFAULT_PORT);
        this.policyBuilder = policyBuilder;
    }

    public IAerospikeClient getClient(AuthDetails authDetails)
    {
        // computeIfAbsent builds the client at most once per key even under concurrent calls; if
        // construction throws, nothing is stored and the next call tries again.
        return clients.computeIfAbsent(authDetails, auth -> new AerospikeClient(policyBuilder.getPolicy(auth), hosts));
    }

    @PreDestroy
    public void close()
    {
        clients.values().forEach(IAerospikeClient::close);
        clients.clear();
    }
}
