/*
 * Estimates a set's row count for the optimizer: every node of the session's client reports the
 * namespace's set counts, the named set's counts are summed, and the sum is divided by the
 * replication factor read from one random node. A runtime failure on this path yields empty
 * statistics, while a failure reading only the factor falls back to 1.
 */
package io.trino.plugin.aerospike.statistics;

import com.aerospike.client.IAerospikeClient;
import com.aerospike.client.Info;
import com.aerospike.client.cluster.Node;
import com.google.common.base.Splitter;
import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.aerospike.session.AuthDetails;
import io.trino.plugin.aerospike.util.AerospikeClientFactory;
import io.trino.spi.statistics.Estimate;
import io.trino.spi.statistics.TableStatistics;

import java.util.Map;
import java.util.Optional;

import static java.util.Objects.requireNonNull;

/**
 * Row count of a set: the objects every node holds of it, master and replica copies, divided by
 * the number of copies of each record.
 */
public class AerospikeStatisticsProvider
        implements StatisticsProvider
{
    private static final Logger log = Logger.get(AerospikeStatisticsProvider.class);

    private final AerospikeClientFactory clientFactory;

    @Inject
    public AerospikeStatisticsProvider(AerospikeClientFactory clientFactory)
    {
        this.clientFactory = requireNonNull(clientFactory, "clientFactory is null");
    }

    @Override
    public TableStatistics getTableStatistics(AuthDetails authDetails, String namespace, String set)
    {
        try {
            IAerospikeClient client = clientFactory.getClient(authDetails);
            Node[] nodes = client.getNodes();
            long objects = 0;
            for (Node node : nodes) {
                objects += setObjects(Info.request(null, node, "sets/" + namespace), set);
            }
            // Clamps the divisor to between 1 and the node count: with 3 nodes reporting 400, 350
            // and 451 objects and a factor of 2, 1201 / 2 gives 600 rows by integer division; a
            // factor of 5 on 3 nodes divides by 3, and with no nodes the divisor is 1 and the
            // count 0.
            long copies = Math.max(1, Math.min(nodes.length, replicationFactor(client, namespace)));
            return TableStatistics.builder()
                    .setRowCount(Estimate.of(objects / copies))
                    .build();
        }
        catch (RuntimeException e) {
            log.warn(e, "Cannot read statistics of %s.%s", namespace, set);
            return TableStatistics.empty();
        }
    }

    private static long setObjects(String sets, String set)
    {
        // Entries are split on ';' and their fields on ':'; the first entry whose set field equals
        // the name exactly gives the count, a missing objects field counts as 0, and no matching
        // entry counts as 0.
        for (String entry : Splitter.on(';').omitEmptyStrings().trimResults().split(sets)) {
            Map<String, String> fields = fields(entry, ':');
            if (set.equals(fields.get("set"))) {
                return Long.parseLong(fields.getOrDefault("objects", "0"));
            }
        }
        return 0;
    }

    private static long replicationFactor(IAerospikeClient client, String namespace)
    {
        try {
            return Optional.ofNullable(fields(Info.request(null, client.getCluster().getRandomNode(), "namespace/" + namespace), ';').get("replication-factor"))
                    .map(Long::parseLong)
                    .orElse(1L);
        }
        catch (RuntimeException e) {
            log.debug(e, "Cannot read the replication factor of %s", namespace);
            return 1;
        }
    }

    private static Map<String, String> fields(String text, char separator)
    {
        return Splitter.on(separator).omitEmptyStrings().trimResults().withKeyValueSeparator(Splitter.on('=').limit(2)).split(text);
    }
}
