/*
 * Wraps a Guava cache keyed by credentials, schema and table name around a caller-supplied loader;
 * get loads on a miss, and invalidate removes a table for every set of credentials at once.
 */
package io.trino.plugin.aerospike.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import io.trino.plugin.aerospike.AerospikeTable;
import io.trino.plugin.aerospike.session.AuthDetails;

import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import static java.util.concurrent.TimeUnit.MINUTES;

/**
 * Columns found for each set, kept a minute per credentials so that a query does not sample the
 * set again for every metadata call. Writes drop the set's entries.
 */
public class AerospikeTableCache
{
    private final Cache<CacheKey, AerospikeTable> tables = CacheBuilder.newBuilder()
            .expireAfterWrite(1, MINUTES)
            .maximumSize(10_000)
            .build();

    public AerospikeTable get(AuthDetails authDetails, String schemaName, String tableName, Supplier<AerospikeTable> loader)
    {
        try {
            return tables.get(new CacheKey(authDetails, schemaName, tableName), loader::get);
        }
        catch (ExecutionException | UncheckedExecutionException e) {
            // Guava wraps loader failures; a runtime cause is rethrown as is so callers see the
            // loader's own exception, and any other cause is wrapped in a RuntimeException.
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw new RuntimeException(e.getCause());
        }
    }

    public void invalidate(String schemaName, String tableName)
    {
        // Matching ignores case here though lookups in get are exact, and removeIf walks every
        // cached key.
        tables.asMap().keySet().removeIf(key -> key.schemaName().equalsIgnoreCase(schemaName) && key.tableName().equalsIgnoreCase(tableName));
    }

    private record CacheKey(AuthDetails authDetails, String schemaName, String tableName) {}
}
