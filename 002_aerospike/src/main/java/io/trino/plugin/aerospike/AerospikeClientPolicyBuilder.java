/*
 * Builds the client policy for one session's client from the configured credentials, the TLS
 * policy when one is configured, and the event loops of the shared provider.
 */
package io.trino.plugin.aerospike;

import com.aerospike.client.policy.ClientPolicy;
import com.google.inject.Inject;

import io.trino.plugin.aerospike.config.AerospikeClientPolicyConfig;
import io.trino.plugin.aerospike.query.EventLoopProvider;
import io.trino.plugin.aerospike.session.AuthDetails;

import static java.util.Objects.requireNonNull;

public class AerospikeClientPolicyBuilder
{
    private final AerospikeClientPolicyConfig clientPolicyConfig;
    private final AerospikeTLSPolicyBuilder tlsPolicyBuilder;
    private final EventLoopProvider eventLoopProvider;

    @Inject
    public AerospikeClientPolicyBuilder(
            AerospikeClientPolicyConfig clientPolicyConfig,
            AerospikeTLSPolicyBuilder tlsPolicyBuilder,
            EventLoopProvider eventLoopProvider)
    {
        this.clientPolicyConfig = requireNonNull(clientPolicyConfig, "clientPolicyConfig is null");
        this.tlsPolicyBuilder = requireNonNull(tlsPolicyBuilder, "tlsPolicyBuilder is null");
        this.eventLoopProvider = requireNonNull(eventLoopProvider, "eventLoopProvider is null");
    }

    /**
     * Returns a new policy on each call. The session's user and password come first, the
     * configured ones otherwise. Every client shares the provider's event loops, which run the
     * async scans and queries.
     */
    public ClientPolicy getPolicy(AuthDetails authDetails)
    {
        ClientPolicy clientPolicy = new ClientPolicy();
        // With a session user, the session password is used even when absent, giving null, and the
        // configured password is never paired with it. For example, session user u with no
        // password gives user u and password null. With no session user, both values come from the
        // config.
        clientPolicy.user = authDetails.getUser().orElse(clientPolicyConfig.getUser());
        clientPolicy.password = authDetails.getUser().isPresent()
                ? authDetails.getPassword().orElse(null)
                : clientPolicyConfig.getPassword();
        // Null when no TLS policy is configured.
        clientPolicy.tlsPolicy = tlsPolicyBuilder.getPolicy().orElse(null);
        clientPolicy.eventLoops = eventLoopProvider.getEventLoops();
        return clientPolicy;
    }
}
