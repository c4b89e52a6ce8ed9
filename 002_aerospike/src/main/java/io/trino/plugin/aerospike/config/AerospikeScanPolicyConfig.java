/*
 * Binds the limits and timeouts for scans and secondary-index queries. Counts and the socket
 * timeout are primitives checked with @Min(0), while the connect and total timeouts are boxed so
 * that null can mean not set.
 */
package io.trino.plugin.aerospike.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import jakarta.validation.constraints.Min;

/**
 * Settings for scans and secondary-index queries. Timeouts are in milliseconds; a connect or
 * total timeout left unset keeps the client default.
 */
public class AerospikeScanPolicyConfig
{
    /**
     * Both counts default to 0, which the descriptions give as no limit and as all nodes.
     */
    private int recordsPerSecond;
    private int maxConcurrentNodes;
    private Integer connectTimeout;
    /**
     * Defaults to 30_000 ms, that is 30 seconds of socket idle time.
     */
    private int socketTimeout = 30_000;
    /**
     * Boxed like connectTimeout, so an unset value can be told apart from an explicit 0.
     */
    private Integer totalTimeout;

    @Min(0)
    public int getRecordsPerSecond()
    {
        return recordsPerSecond;
    }

    @Config("aerospike.scan-policy.records-per-second")
    @ConfigDescription("Records per second each node returns to one scan or query, 0 for no limit")
    public AerospikeScanPolicyConfig setRecordsPerSecond(int recordsPerSecond)
    {
        this.recordsPerSecond = recordsPerSecond;
        return this;
    }

    @Min(0)
    public int getMaxConcurrentNodes()
    {
        return maxConcurrentNodes;
    }

    @Config("aerospike.scan-policy.max-concurrent-nodes")
    @ConfigDescription("Nodes read in parallel by one scan or query, 0 for all")
    public AerospikeScanPolicyConfig setMaxConcurrentNodes(int maxConcurrentNodes)
    {
        this.maxConcurrentNodes = maxConcurrentNodes;
        return this;
    }

    public Integer getConnectTimeout()
    {
        return connectTimeout;
    }

    @Config("aerospike.scan-policy.connect-timeout")
    @ConfigDescription("Connect timeout in milliseconds")
    public AerospikeScanPolicyConfig setConnectTimeout(Integer connectTimeout)
    {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * A negative timeout is rejected at startup, while 0 passes validation.
     */
    @Min(0)
    public int getSocketTimeout()
    {
        return socketTimeout;
    }

    @Config("aerospike.scan-policy.socket-timeout")
    @ConfigDescription("Socket idle timeout in milliseconds")
    public AerospikeScanPolicyConfig setSocketTimeout(int socketTimeout)
    {
        this.socketTimeout = socketTimeout;
        return this;
    }

    public Integer getTotalTimeout()
    {
        return totalTimeout;
    }

    @Config("aerospike.scan-policy.total-timeout")
    @ConfigDescription("Total timeout of one scan or query in milliseconds")
    public AerospikeScanPolicyConfig setTotalTimeout(Integer totalTimeout)
    {
        this.totalTimeout = totalTimeout;
        return this;
    }
}
