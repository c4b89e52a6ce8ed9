/*
 * Calls the action until it returns, retrying only an AerospikeException whose result code is in
 * the retryable set, with a delay that doubles after each wait.
 */
package io.trino.plugin.aerospike.util;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.ResultCode;
import com.google.common.collect.ImmutableSet;

import io.airlift.log.Logger;

import java.util.Set;
import java.util.function.Supplier;

/**
 * Retries transient failures up to three attempts in all, waiting 100 ms, then twice as long
 * each time, at most one second. Other failures are thrown at once.
 */
public class ExponentialBackoffRetry
        implements AerospikeRetry
{
    private static final Logger log = Logger.get(ExponentialBackoffRetry.class);
    private static final int MAX_ATTEMPTS = 3;
    private static final long INITIAL_DELAY_MS = 100;
    private static final long MAX_DELAY_MS = 1000;
    private static final Set<Integer> RETRYABLE = ImmutableSet.of(
            ResultCode.TIMEOUT,
            ResultCode.NO_MORE_CONNECTIONS,
            ResultCode.SERVER_NOT_AVAILABLE,
            ResultCode.ASYNC_QUEUE_FULL,
            ResultCode.KEY_BUSY,
            ResultCode.DEVICE_OVERLOAD);

    @Override
    public <T> T withRetries(Supplier<T> action)
    {
        long delay = INITIAL_DELAY_MS;
        // Leaves only by returning or throwing; exceptions of other types are not caught.
        for (int attempt = 1; ; attempt++) {
            try {
                return action.get();
            }
            catch (AerospikeException e) {
                // With three attempts the waits are 100 ms then 200 ms, and the third failure is
                // thrown; the 1000 ms cap is only reached with more attempts, as 100, 200, 400,
                // 800, 1000.
                if (attempt >= MAX_ATTEMPTS || !RETRYABLE.contains(e.getResultCode())) {
                    throw e;
                }
                log.debug("Attempt %s failed, retrying in %s ms: %s", attempt, delay, e.getMessage());
                try {
                    Thread.sleep(delay);
                }
                catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and gives up with the failure itself rather than
                    // retrying.
                    Thread.currentThread().interrupt();
                    throw e;
                }
                delay = Math.min(delay * 2, MAX_DELAY_MS);
            }
        }
    }
}
