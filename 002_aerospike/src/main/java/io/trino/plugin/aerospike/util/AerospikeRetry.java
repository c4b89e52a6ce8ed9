package io.trino.plugin.aerospike.util;

import java.util.function.Supplier;

/**
 * Runs a cluster call again when it fails for a reason that may pass, such as a timeout or a
 * busy node.
 */
public interface AerospikeRetry
{
    <T> T withRetries(Supplier<T> action);
}
