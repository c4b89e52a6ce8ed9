/*
 * Builds an Aerospike client ScanPolicy from the connector's scan settings. Records per second,
 * maximum concurrent nodes and socket timeout are always copied; connect and total timeouts are
 * copied only when set, otherwise the client defaults stay.
 */
package io.trino.plugin.aerospike;

import com.aerospike.client.policy.ScanPolicy;
import com.google.inject.Inject;

import io.trino.plugin.aerospike.config.AerospikeScanPolicyConfig;

public class AerospikeScanPolicyBuilder
{
    private final AerospikeScanPolicyConfig scanPolicyConfig;

    @Inject
    AerospikeScanPolicyBuilder(AerospikeScanPolicyConfig scanPolicyConfig)
    {
        this.scanPolicyConfig = scanPolicyConfig;
    }

    /**
     * Each call creates a new policy, so a caller can change it without affecting other callers.
     */
    public ScanPolicy getPolicy()
    {
        ScanPolicy scanPolicy = new ScanPolicy();
        scanPolicy.recordsPerSecond = scanPolicyConfig.getRecordsPerSecond();
        scanPolicy.maxConcurrentNodes = scanPolicyConfig.getMaxConcurrentNodes();
        if (scanPolicyConfig.getConnectTimeout() != null) {
            scanPolicy.connectTimeout = scanPolicyConfig.getConnectTimeout();
        }
        scanPolicy.socketTimeout = scanPolicyConfig.getSocketTimeout();
        if (scanPolicyConfig.getTotalTimeout() != null) {
            scanPolicy.totalTimeout = scanPolicyConfig.getTotalTimeout();
        }
        return scanPolicy;
    }
}
