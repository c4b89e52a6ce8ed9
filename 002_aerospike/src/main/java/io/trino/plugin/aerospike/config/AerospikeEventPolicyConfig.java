/*
 * Binds the single event-loop setting, the limit on async commands each loop runs at once.
 */
package io.trino.plugin.aerospike.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import jakarta.validation.constraints.Min;

/**
 * Settings of the event loops that run the async scans and queries.
 */
public class AerospikeEventPolicyConfig
{
    private int maxCommandsInProcess;

    @Min(0)
    public int getMaxCommandsInProcess()
    {
        return maxCommandsInProcess;
    }

    @Config("aerospike.event-policy.max-commands-in-process")
    @ConfigDescription("Async commands each event loop runs at once, further ones wait in its queue; 0 for no limit")
    public AerospikeEventPolicyConfig setMaxCommandsInProcess(int maxCommandsInProcess)
    {
        this.maxCommandsInProcess = maxCommandsInProcess;
        return this;
    }
}
