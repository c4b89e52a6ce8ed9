/*
 * One queued request: the Trino user and the future that the queue completes with a lease.
 */
package io.trino.plugin.greengagedb.module;

import java.util.concurrent.CompletableFuture;

record SessionWaiter(String trinoUser, CompletableFuture<SessionLease> future)
{
    SessionWaiter(String trinoUser)
    {
        this(trinoUser, new CompletableFuture<>());
    }
}
