/*
 * Contract for reading one segment endpoint asynchronously; the future yields a result that
 * records success or the failure.
 */
package io.trino.plugin.adb.connector.cursor.query;

import io.trino.plugin.adb.connector.cursor.context.GpCursorSegmentEndpointRetrieveResult;

import java.util.concurrent.CompletableFuture;

public interface SegmentRetrieveDataExecutor
{
    CompletableFuture<GpCursorSegmentEndpointRetrieveResult> execute();
}
