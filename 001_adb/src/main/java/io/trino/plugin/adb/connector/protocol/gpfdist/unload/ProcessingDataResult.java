/*
 * Two mutable atomic counters, rows and estimated bytes, that a processor advances while reading.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.unload;

import java.util.concurrent.atomic.AtomicLong;

public record ProcessingDataResult(AtomicLong rowCount,
                                   AtomicLong estimatedProcessedBytes)
{
}
