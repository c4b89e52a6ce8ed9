/*
 * Limits how many parallel cursor slots, split into dispatcher and retrieve kinds, one controller
 * instance hands out at once against a per-node slot budget. Callers acquire a Lease, blocking
 * under a fair lock until the budget allows, and close it to give the slot back and wake the
 * waiters. The budget is the configured value when that is positive. Otherwise it comes from the
 * current user's resource group concurrency, queried over a fresh connection and spread across the
 * worker count, and it is cached for five minutes. Slot counters are guarded by the lock, while
 * the wait statistics are atomics that can be read without it.
 */
package io.trino.plugin.greengagedb.client.source;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.greengagedb.config.GreengageDbConfig;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.spi.NodeManager;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.System.nanoTime;
import static java.util.Objects.requireNonNull;

public final class ParallelCursorSlotController
{
    private static final Logger log = Logger.get(ParallelCursorSlotController.class);
    /**
     * Used when discovery fails, and also the floor of every budget returned, so each budget is at
     * least 2.
     */
    private static final int FALLBACK_NODE_SLOT_BUDGET = 2;
    /**
     * Together with the denominator below, this forms the 3/2 factor applied in
     * calculateAutoNodeSlotBudget.
     */
    private static final int AUTO_BUDGET_SCALE_NUMERATOR = 3;
    private static final int AUTO_BUDGET_SCALE_DENOMINATOR = 2;
    /**
     * How long a discovered or fallback budget is reused before the resource group is queried
     * again.
     */
    private static final long DISCOVERY_TTL_NANOS = TimeUnit.MINUTES.toNanos(5);
    private static final long WAIT_LOG_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(10);
    // Tried in order; the variants differ only in the config column joined on the resource group name
    private static final List<String> RESOURCE_GROUP_CONCURRENCY_QUERIES = List.of(
            """
            SELECT config.concurrency
            FROM pg_roles pg_role
            JOIN pg_resgroup resgroup ON pg_role.rolresgroup = resgroup.oid
            JOIN gp_toolkit.gp_resgroup_config config ON config.groupname = resgroup.rsgname
            WHERE pg_role.rolname = current_user
            """,
            """
            SELECT config.concurrency
            FROM pg_roles pg_role
            JOIN pg_resgroup resgroup ON pg_role.rolresgroup = resgroup.oid
            JOIN gp_toolkit.gp_resgroup_config config ON config.rsgname = resgroup.rsgname
            WHERE pg_role.rolname = current_user
            """);

    private final ConnectionFactory connectionFactory;
    private final NodeManager nodeManager;
    private final int configuredNodeSlotBudget;
    /**
     * Fair mode hands the lock to the longest-waiting thread, so slot waiters are served roughly
     * in arrival order.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    private final Condition slotAvailable = lock.newCondition();
    /**
     * Counts acquire calls that had to wait at least once; waitNanos sums those calls' wait times.
     */
    private final AtomicLong waitCount = new AtomicLong();
    private final AtomicLong waitNanos = new AtomicLong();

    /**
     * Guarded by lock; activeSlots equals activeDispatcherSlots plus activeRetrieveSlots, and
     * maxActiveSlots is its high-water mark.
     */
    private int activeSlots;
    private int activeDispatcherSlots;
    private int activeRetrieveSlots;
    private int maxActiveSlots;
    private CachedBudget cachedBudget;

    @Inject
    public ParallelCursorSlotController(ConnectionFactory connectionFactory, NodeManager nodeManager, GreengageDbConfig config)
    {
        this.connectionFactory = requireNonNull(connectionFactory, "connectionFactory is null");
        this.nodeManager = requireNonNull(nodeManager, "nodeManager is null");
        // Zero or less selects automatic discovery in getEffectiveBudget.
        this.configuredNodeSlotBudget = requireNonNull(config, "config is null").getParallelCursorNodeSlotBudget();
    }

    public Lease acquire(ConnectorSession session, SlotType slotType)
    {
        // A supplier that is always false means the wait ends only when a slot frees up or the
        // thread is interrupted.
        return acquire(session, slotType, () -> false);
    }

    public Lease acquire(ConnectorSession session, SlotType slotType, BooleanSupplier closed)
    {
        // With no worker count given, discovery asks NodeManager for it.
        return acquire(session, slotType, OptionalInt.empty(), closed);
    }

    public Lease acquire(ConnectorSession session, SlotType slotType, int scheduledWorkerCount, BooleanSupplier closed)
    {
        return acquire(session, slotType, OptionalInt.of(scheduledWorkerCount), closed);
    }

    private Lease acquire(ConnectorSession session, SlotType slotType, OptionalInt scheduledWorkerCount, BooleanSupplier closed)
    {
        requireNonNull(session, "session is null");
        requireNonNull(slotType, "slotType is null");
        requireNonNull(scheduledWorkerCount, "scheduledWorkerCount is null");
        requireNonNull(closed, "closed is null");

        int budget = getEffectiveBudget(session, scheduledWorkerCount);
        // Zero marks a call that has not waited yet, so waitCount is incremented once per call
        // rather than once per loop turn.
        long waitStart = 0;
        long nextWaitLog = nanoTime() + WAIT_LOG_INTERVAL_NANOS;
        lock.lock();
        try {
            // Re-checked after each wakeup because signalAll wakes every waiter and the budget may
            // have changed.
            while (!hasAvailableSlot(slotType, budget)) {
                // The closed flag is only consulted when no slot is free, so a closed caller that
                // finds a free slot still gets a lease.
                if (closed.getAsBoolean()) {
                    throw new TrinoException(JDBC_ERROR, "Parallel cursor " + slotType + " slot wait was closed");
                }
                if (waitStart == 0) {
                    waitStart = nanoTime();
                    waitCount.incrementAndGet();
                }
                try {
                    // The timed wait lets the closed flag and the budget be re-checked even if no
                    // release signals.
                    slotAvailable.await(100, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new TrinoException(JDBC_ERROR, "Interrupted while waiting for parallel cursor " + slotType + " slot", e);
                }
                // Runs while holding the lock; the lock is reentrant, so getEffectiveBudget can
                // lock again and may run the discovery query while other threads wait.
                budget = getEffectiveBudget(session, scheduledWorkerCount);
                long now = nanoTime();
                // Logs at most once every ten seconds per waiting call.
                if (now >= nextWaitLog) {
                    log.info(
                            "Parallel cursor slot wait query=%s type=%s active=%s dispatchers=%s retrieves=%s budget=%s waitMillis=%s totalWaits=%s",
                            session.getQueryId(),
                            slotType,
                            activeSlots,
                            activeDispatcherSlots,
                            activeRetrieveSlots,
                            budget,
                            (now - waitStart) / 1_000_000,
                            waitCount.get());
                    nextWaitLog = now + WAIT_LOG_INTERVAL_NANOS;
                }
            }

            activeSlots++;
            if (slotType == SlotType.DISPATCHER) {
                activeDispatcherSlots++;
            }
            else {
                activeRetrieveSlots++;
            }
            maxActiveSlots = max(maxActiveSlots, activeSlots);
            // Immediate grants record zero and add nothing to waitNanos.
            long leaseWaitNanos = (waitStart == 0) ? 0 : nanoTime() - waitStart;
            if (leaseWaitNanos != 0) {
                waitNanos.addAndGet(leaseWaitNanos);
            }
            return new Lease(this, slotType, leaseWaitNanos);
        }
        finally {
            lock.unlock();
        }
    }

    public enum SlotType
    {
        DISPATCHER,
        RETRIEVE
    }

    /**
     * At most half the budget may be dispatchers, never less than one: budget 2 gives 1, budget 5
     * gives 2.
     */
    private static int maxDispatcherSlots(int budget)
    {
        return max(1, budget / 2);
    }

    /**
     * Retrieve slots are bounded only by the total. For example, with budget 4, two dispatchers
     * and one retrieve active, another dispatcher waits (2 is not below 2) but a retrieve is
     * granted (3 is below 4).
     */
    private boolean hasAvailableSlot(SlotType slotType, int budget)
    {
        if (activeSlots >= budget) {
            return false;
        }
        if (slotType == SlotType.DISPATCHER) {
            return activeDispatcherSlots < maxDispatcherSlots(budget);
        }
        return true;
    }

    /**
     * Reached from Lease.close once per lease; decrements stop at zero, and signalAll wakes every
     * waiter since either kind may now fit.
     */
    private void release(SlotType slotType)
    {
        lock.lock();
        try {
            if (activeSlots > 0) {
                activeSlots--;
            }
            if (slotType == SlotType.DISPATCHER && activeDispatcherSlots > 0) {
                activeDispatcherSlots--;
            }
            if (slotType == SlotType.RETRIEVE && activeRetrieveSlots > 0) {
                activeRetrieveSlots--;
            }
            slotAvailable.signalAll();
        }
        finally {
            lock.unlock();
        }
    }

    int getEffectiveBudget(ConnectorSession session)
    {
        return getEffectiveBudget(session, OptionalInt.empty());
    }

    private int getEffectiveBudget(ConnectorSession session, OptionalInt scheduledWorkerCount)
    {
        // A positive configured value skips discovery and is raised to at least 2: 1 becomes 2, 8
        // stays 8.
        if (configuredNodeSlotBudget > 0) {
            return max(FALLBACK_NODE_SLOT_BUDGET, configuredNodeSlotBudget);
        }

        long now = nanoTime();
        // Lock-free fast path for a live cache entry; the same check is repeated under the lock
        // before discovery.
        CachedBudget current = cachedBudget;
        if (current != null && current.expiresAtNanos() > now) {
            return current.budget();
        }

        lock.lock();
        try {
            current = cachedBudget;
            if (current != null && current.expiresAtNanos() > now) {
                return current.budget();
            }
            // An expired budget is kept while any slot is held, so rediscovery only happens once
            // activeSlots drops to zero.
            if (current != null && activeSlots > 0) {
                return current.budget();
            }

            OptionalInt resourceGroupConcurrency = discoverResourceGroupConcurrency(session);
            // A worker count supplied by the caller takes precedence over the NodeManager count.
            int workerCount = scheduledWorkerCount.orElseGet(this::getScheduledWorkerCount);
            int budget = resourceGroupConcurrency.isPresent()
                    ? calculateAutoNodeSlotBudget(resourceGroupConcurrency.getAsInt(), workerCount)
                    : FALLBACK_NODE_SLOT_BUDGET;
            String source = resourceGroupConcurrency.isPresent() ? "resource-group" : "fallback";
            // The fallback is cached too, so a failed discovery is not retried until the TTL
            // passes.
            cachedBudget = new CachedBudget(budget, now + DISCOVERY_TTL_NANOS);
            log.info(
                    "Parallel cursor slot budget initialized query=%s source=%s resourceGroupConcurrency=%s workerCount=%s nodeSlotBudget=%s",
                    session.getQueryId(),
                    source,
                    resourceGroupConcurrency.isPresent() ? resourceGroupConcurrency.getAsInt() : "unknown",
                    workerCount,
                    budget);
            return budget;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Each query runs on its own connection with a five-second timeout, and the first positive
     * value wins. A missing row or a non-positive value moves on to the next query; only the last
     * SQL failure is logged. Empty is returned when no query yields a value.
     */
    private OptionalInt discoverResourceGroupConcurrency(ConnectorSession session)
    {
        SQLException lastFailure = null;
        for (String query : RESOURCE_GROUP_CONCURRENCY_QUERIES) {
            try (Connection connection = connectionFactory.openConnection(session);
                    Statement statement = connection.createStatement()) {
                statement.setQueryTimeout(5);
                try (ResultSet resultSet = statement.executeQuery(query);) {
                    if (!resultSet.next()) {
                        // Leaving through continue still closes the result set, statement and
                        // connection before the next query.
                        continue;
                    }
                    int concurrency = resultSet.getInt(1);
                    if (concurrency <= 0) {
                        continue;
                    }
                    return OptionalInt.of(concurrency);
                }
            }
            catch (SQLException e) {
                lastFailure = e;
            }
        }
        if (lastFailure != null) {
            log.warn(lastFailure, "Failed to discover GreengageDB resource group concurrency for parallel cursor; using fallback node slot budget %s", FALLBACK_NODE_SLOT_BUDGET);
        }
        else {
            log.warn("GreengageDB resource group concurrency was not found for current user; using fallback parallel cursor node slot budget %s", FALLBACK_NODE_SLOT_BUDGET);
        }
        return OptionalInt.empty();
    }

    /**
     * Counts non-coordinator nodes; if that is zero, every node returned is counted instead, with
     * a result of at least 1.
     */
    private int getScheduledWorkerCount()
    {
        long workers = nodeManager.getWorkerNodes().stream()
                .filter(node -> !node.isCoordinator())
                .count();
        if (workers == 0) {
            workers = nodeManager.getWorkerNodes().size();
        }
        return max(1, (int) workers);
    }

    /**
     * Example: concurrency 20 with 4 workers gives reserve max(2,4)=4 and available max(2,16)=16.
     * Scaled is (48+8-1)/8=6, so the result is max(2, min(16,6))=6. With concurrency 3 and 1
     * worker, available is max(2,1)=2, scaled is 3, and the result is 2.
     */
    static int calculateAutoNodeSlotBudget(int resourceGroupConcurrency, int workerCount)
    {
        int adjustedConcurrency = max(1, resourceGroupConcurrency);
        int adjustedWorkerCount = max(1, workerCount);
        int reserve = max(FALLBACK_NODE_SLOT_BUDGET, adjustedWorkerCount);
        int availableSlots = max(FALLBACK_NODE_SLOT_BUDGET, adjustedConcurrency - reserve);
        // Ceiling of (availableSlots * 3/2) spread across the workers
        int scaledSlots = (availableSlots * AUTO_BUDGET_SCALE_NUMERATOR + adjustedWorkerCount * AUTO_BUDGET_SCALE_DENOMINATOR - 1)
                / (adjustedWorkerCount * AUTO_BUDGET_SCALE_DENOMINATOR);
        return max(FALLBACK_NODE_SLOT_BUDGET, min(availableSlots, scaledSlots));
    }

    /**
     * Counters are read under the lock so tests see values consistent with in-flight acquires and
     * releases.
     */
    int getActiveSlotsForTesting()
    {
        lock.lock();
        try {
            return activeSlots;
        }
        finally {
            lock.unlock();
        }
    }

    int getMaxActiveSlotsForTesting()
    {
        lock.lock();
        try {
            return maxActiveSlots;
        }
        finally {
            lock.unlock();
        }
    }

    int getActiveDispatcherSlotsForTesting()
    {
        lock.lock();
        try {
            return activeDispatcherSlots;
        }
        finally {
            lock.unlock();
        }
    }

    int getActiveRetrieveSlotsForTesting()
    {
        lock.lock();
        try {
            return activeRetrieveSlots;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Atomic, so it can be read without taking the lock.
     */
    long getWaitCountForTesting()
    {
        return waitCount.get();
    }

    long getWaitNanosForTesting()
    {
        return waitNanos.get();
    }

    /**
     * Returned only by acquire and meant for try-with-resources; each lease holds exactly one slot
     * of its type.
     */
    public static final class Lease
            implements AutoCloseable
    {
        private final ParallelCursorSlotController controller;
        private final SlotType slotType;
        private final long waitNanos;
        /**
         * The compare-and-set in close makes repeated closes release the slot only once.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        private Lease(ParallelCursorSlotController controller, SlotType slotType, long waitNanos)
        {
            this.controller = requireNonNull(controller, "controller is null");
            this.slotType = requireNonNull(slotType, "slotType is null");
            this.waitNanos = waitNanos;
        }

        public SlotType getSlotType()
        {
            return slotType;
        }

        public long getWaitNanos()
        {
            return waitNanos;
        }

        @Override
        public void close()
        {
            if (closed.compareAndSet(false, true)) {
                controller.release(slotType);
            }
        }
    }

    /**
     * expiresAtNanos is an absolute nanoTime value, compared against the current nanoTime on each
     * lookup.
     */
    private record CachedBudget(int budget, long expiresAtNanos) {}
}
