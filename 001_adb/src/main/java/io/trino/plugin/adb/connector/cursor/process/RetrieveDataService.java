/*
 * Contract for starting an asynchronous retrieve that yields a collection of segment endpoint
 * retrieve results.
 */
package io.trino.plugin.adb.connector.cursor.process;

import io.trino.plugin.adb.connector.cursor.context.GpCursorSegmentEndpointRetrieveResult;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public interface RetrieveDataService
{
    CompletableFuture<Collection<GpCursorSegmentEndpointRetrieveResult>> retrieve();
}
