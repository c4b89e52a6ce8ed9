/*
 * Turns a query's constraint into explicit record keys: the user key column yields LONG or STRING
 * keys and the digest column DIGEST keys, and a non-empty key-column result wins over digests. A
 * domain that is not a finite list of non-null values gives no keys.
 */
package io.trino.plugin.aerospike.util;

import com.google.common.collect.ImmutableList;

import io.airlift.slice.Slice;
import io.trino.plugin.aerospike.AerospikeColumnHandle;
import io.trino.plugin.aerospike.config.AerospikeClientConfig;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.predicate.Domain;
import io.trino.spi.predicate.TupleDomain;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Finds the records a query names by key: `key = v`, `key IN (...)` or the same on the digest
 * column. An empty list means the set must be scanned.
 */
public final class ConstraintParser
{
    private static final Pattern DIGEST = Pattern.compile("[0-9a-fA-F]{40}");

    private ConstraintParser() {}

    public static List<KeyData> getPrimaryKeys(TupleDomain<ColumnHandle> constraint, AerospikeClientConfig config)
    {
        Optional<Map<ColumnHandle, Domain>> domains = constraint.getDomains();
        // An absent domain map, which TupleDomain uses when no row can match, gives an empty list.
        if (domains.isEmpty()) {
            return ImmutableList.of();
        }
        List<KeyData> digestKeys = ImmutableList.of();
        for (Map.Entry<ColumnHandle, Domain> entry : domains.get().entrySet()) {
            String name = ((AerospikeColumnHandle) entry.getKey()).getName();
            if (name.equals(config.getRecordKeyName())) {
                List<KeyData> keys = toKeys(entry.getValue(), false);
                // Returns at once, so a usable key list wins whatever the map order; an empty one
                // lets a digest list found earlier or later stand.
                if (!keys.isEmpty()) {
                    return keys;
                }
            }
            else if (name.equals(config.getRecordDigestName())) {
                digestKeys = toKeys(entry.getValue(), true);
            }
        }
        return digestKeys;
    }

    private static List<KeyData> toKeys(Domain domain, boolean digest)
    {
        // A domain that allows null or holds ranges, such as key > 5, has no finite key list.
        if (domain.isNullAllowed() || !domain.getValues().isDiscreteSet()) {
            return ImmutableList.of();
        }
        ImmutableList.Builder<KeyData> keys = ImmutableList.builder();
        for (Object value : domain.getValues().getDiscreteSet()) {
            // For key IN (1, 2) this gives LONG keys "1" and "2"; on the digest column a Long
            // matches no branch and is skipped.
            if (value instanceof Long number && !digest) {
                keys.add(new KeyData(KeyData.KeyType.LONG, number.toString()));
            }
            else if (value instanceof Slice slice && !digest) {
                keys.add(new KeyData(KeyData.KeyType.STRING, slice.toStringUtf8()));
            }
            else if (value instanceof Slice slice && DIGEST.matcher(slice.toStringUtf8()).matches()) {
                // A text that is no digest names no record, so it needs no lookup.
                keys.add(new KeyData(KeyData.KeyType.DIGEST, slice.toStringUtf8()));
            }
            else if (!digest) {
                // Any other value type on the key column drops the whole list rather than
                // returning only some of its keys.
                return ImmutableList.of();
            }
        }
        return keys.build();
    }
}
