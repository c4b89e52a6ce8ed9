package io.trino.plugin.aerospike.predicate;

import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.predicate.TupleDomain;

/**
 * Turns the filter Trino pushed into a table handle into a predicate on bins that the cluster
 * can evaluate.
 */
public interface PredicateParser
{
    /**
     * Returns null when no part of the constraint can be evaluated by the cluster.
     */
    QueryPredicate parsePredicates(TupleDomain<ColumnHandle> constraint);
}
