/*
 * Starts a data transfer query and returns a future for its completion.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist;

import java.util.concurrent.CompletableFuture;

public interface DataTransferQueryExecutor
{
    CompletableFuture<Void> execute();
}
