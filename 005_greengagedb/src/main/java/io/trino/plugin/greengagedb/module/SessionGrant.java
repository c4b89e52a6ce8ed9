/*
 * Pairs a waiter with the lease granted to it under the queue's lock, for completion after the
 * lock is released.
 */
package io.trino.plugin.greengagedb.module;

record SessionGrant(SessionWaiter waiter, SessionLease lease)
{
}
