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
     * Returns a new policy on each call; what the config does not set keeps the client default.
     */
    public EventPolicy getPolicy()
    {
        EventPolicy eventPolicy = new EventPolicy();
        eventPolicy.maxCommandsInProcess = eventPolicyConfig.getMaxCommandsInProcess();
        return eventPolicy;
    }
}
