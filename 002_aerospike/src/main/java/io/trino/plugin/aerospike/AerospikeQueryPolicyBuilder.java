/*
 * Builds Aerospike query settings from the scan policy config. `getPolicy` copies concurrency and
 * timeouts into a new `QueryPolicy`, and `getStatement` creates a `Statement` carrying only the
 * configured records-per-second limit. Each call returns a new object, so callers may modify the
 * result freely.
 */
package io.trino.plugin.aerospike;

import com.aerospike.client.policy.QueryPolicy;
import com.aerospike.client.query.Statement;
import com.google.inject.Inject;

import io.trino.plugin.aerospike.config.AerospikeScanPolicyConfig;

public class AerospikeQueryPolicyBuilder {

    private final AerospikeScanPolicyConfig scanPolicyConfig;

    @Inject
    AerospikeQueryPolicyBuilder(AerospikeScanPolicyConfig scanPolicyConfig) {
        this.scanPolicyConfig = scanPolicyConfig;
    }

    public QueryPolicy getPolicy() {
        QueryPolicy queryPolicy = new QueryPolicy();

        queryPolicy.maxConcurrentNodes = this.scanPolicyConfig.getMaxConcurrentNodes();
        // When either timeout is unset (null), the `QueryPolicy` default is kept. Max concurrent
        // nodes and socket timeout are always copied.
        if (this.scanPolicyConfig.getConnectTimeout() != null) {
            queryPolicy.connectTimeout = this.scanPolicyConfig.getConnectTimeout();
        }
        queryPolicy.socketTimeout = this.scanPolicyConfig.getSocketTimeout();
        if (this.scanPolicyConfig.getTotalTimeout() != null) {
            queryPolicy.totalTimeout = this.scanPolicyConfig.getTotalTimeout();
        }

        return queryPolicy;
    }

    /**
     * Only the rate limit is set here; namespace, set and filter are left unset on the returned
     * statement.
     */
    public Statement getStatement() {
        Statement statement = new Statement();

        statement.setRecordsPerSecond(this.scanPolicyConfig.getRecordsPerSecond());

        return statement;
    }
}
