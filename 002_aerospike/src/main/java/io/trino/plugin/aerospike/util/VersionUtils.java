package io.trino.plugin.aerospike.util;

import com.aerospike.client.IAerospikeClient;
import com.aerospike.client.Info;
import com.aerospike.client.cluster.Node;

import io.airlift.log.Logger;

import java.util.Arrays;

/**
 * Tells which server features the cluster offers.
 */
public class VersionUtils
{
    private static final Logger log = Logger.get(VersionUtils.class);
    // Servers from 6.0 on report entries_per_bval in sindex-stat.
    private static final int CARDINALITY_MAJOR_VERSION = 6;

    /**
     * Secondary-index queries are sent per partition range, so every node must serve partition
     * queries.
     */
    public boolean isSIndexSupported(IAerospikeClient client)
    {
        Node[] nodes = client.getNodes();
        return nodes.length > 0 && Arrays.stream(nodes).allMatch(Node::hasPartitionQuery);
    }

    public boolean isSIndexCardinalitySupported(IAerospikeClient client)
    {
        try {
            String build = Info.request(null, client.getCluster().getRandomNode(), "build");
            return Integer.parseInt(build.trim().split("\\.")[0]) >= CARDINALITY_MAJOR_VERSION;
        }
        catch (RuntimeException e) {
            log.debug(e, "Cannot read the server version");
            return false;
        }
    }
}
