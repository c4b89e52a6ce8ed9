package io.trino.plugin.aerospike.statistics;

import io.trino.plugin.aerospike.session.AuthDetails;
import io.trino.spi.statistics.TableStatistics;

/**
 * Statistics of a set for the cost-based optimizer.
 */
public interface StatisticsProvider
{
    TableStatistics getTableStatistics(AuthDetails authDetails, String namespace, String set);
}
