/*
 * Holds each credentials' index map for a minute after it is put; there is no loader, so callers
 * check get and put what they read on a miss.
 */
package io.trino.plugin.aerospike.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.trino.plugin.aerospike.query.AerospikeSecondaryIndex;
import io.trino.plugin.aerospike.session.AuthDetails;

import java.util.Map;
import java.util.Optional;

import static java.util.concurrent.TimeUnit.MINUTES;

/**
 * The secondary indexes of the cluster, by index key, kept a minute per credentials.
 */
public class SecondaryIndexCache
{
    private final Cache<AuthDetails, Map<String, AerospikeSecondaryIndex>> indexes = CacheBuilder.newBuilder()
            .expireAfterWrite(1, MINUTES)
            .build();

    public Optional<Map<String, AerospikeSecondaryIndex>> get(AuthDetails authDetails)
    {
        // Empty both when nothing was put and once the entry has expired; the cache has no size
        // limit.
        return Optional.ofNullable(indexes.getIfPresent(authDetails));
    }

    public void put(AuthDetails authDetails, Map<String, AerospikeSecondaryIndex> indexMap)
    {
        indexes.put(authDetails, indexMap);
    }
}
