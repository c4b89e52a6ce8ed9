package io.trino.plugin.aerospike;

import com.aerospike.client.async.EventPolicy;
import com.google.inject.Inject;

import io.trino.plugin.aerospike.config.AerospikeEventPolicyConfig;

import static java.util.Objects.requireNonNull;

public class AerospikeEventPolicyBuilder
{
    private final AerospikeEventPolicyConfig eventPolicyConfig;

    @Inject
    public AerospikeEventPolicyBuilder(AerospikeEventPolicyConfig eventPolicyConfig)
    {
        this.eventPolicyConfig = requireNonNull(eventPolicyConfig, "eventPolicyConfig is null");
    }

    /**
     * Returns a new policy with the client defaults, as the config sets nothing yet.
     */
    public EventPolicy getPolicy()
    {
        return new EventPolicy();
    }
}
