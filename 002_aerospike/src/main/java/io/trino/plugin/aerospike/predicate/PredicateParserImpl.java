/*
 * Builds the cluster-side predicate from the pushed-down constraint. It walks each column's
 * domain, drops the ones the cluster cannot evaluate, and wraps the rest in a QueryPredicate, or
 * returns null when none remain.
 */
package io.trino.plugin.aerospike.predicate;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.trino.plugin.aerospike.AerospikeColumnHandle;
import io.trino.plugin.aerospike.config.AerospikeClientConfig;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.predicate.Domain;
import io.trino.spi.predicate.TupleDomain;

import java.util.Map;

import static java.util.Objects.requireNonNull;

/**
 * Keeps the domains of bin columns that exclude NULL, restrict the values and have a type the
 * cluster compares. The key and digest columns are left to the key lookups.
 */
public class PredicateParserImpl
        implements PredicateParser
{
    private final AerospikeClientConfig config;

    @Inject
    public PredicateParserImpl(AerospikeClientConfig config)
    {
        this.config = requireNonNull(config, "config is null");
    }

    @Override
    public QueryPredicate parsePredicates(TupleDomain<ColumnHandle> constraint)
    {
        // A constraint that matches no rows has no domain map. TupleDomain.all() has an empty map
        // instead, which passes this check, runs the loop zero times and reaches the null at the
        // end.
        if (constraint.getDomains().isEmpty()) {
            return null;
        }
        ImmutableMap.Builder<AerospikeColumnHandle, Domain> domains = ImmutableMap.builder();
        for (Map.Entry<ColumnHandle, Domain> entry : constraint.getDomains().get().entrySet()) {
            AerospikeColumnHandle column = (AerospikeColumnHandle) entry.getKey();
            Domain domain = entry.getValue();
            // A domain that allows NULL is skipped because the expressions built from it only
            // compare bin values. A domain covering all values is skipped because it restricts
            // nothing.
            if (column.getName().equals(config.getRecordKeyName())
                    || column.getName().equals(config.getRecordDigestName())
                    || domain.isNullAllowed()
                    || domain.getValues().isAll()
                    || !QueryPredicate.isSupportedType(column.getType())) {
                continue;
            }
            domains.put(column, domain);
        }
        Map<AerospikeColumnHandle, Domain> result = domains.buildOrThrow();
        return result.isEmpty() ? null : new QueryPredicate(result);
    }
}
