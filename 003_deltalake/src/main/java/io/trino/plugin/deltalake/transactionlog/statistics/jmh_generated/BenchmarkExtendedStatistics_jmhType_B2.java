/*
 * Keeps the same three-level coordination state: trial, iteration and invocation. Each level has
 * volatile setup and teardown ints, static updaters for atomic access to them, and a volatile
 * ready flag.
 */
package io.trino.plugin.deltalake.transactionlog.statistics.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkExtendedStatistics_jmhType_B2 extends BenchmarkExtendedStatistics_jmhType_B1
{
    /**
     * Each int is updated atomically through the matching static updater, so instances need no
     * separate atomic wrapper object.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The string must name a volatile int field of this class exactly. Otherwise newUpdater throws
     * during class initialization.
     */
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_jmhType_B2> setupTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_jmhType_B2> tearTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_jmhType_B2> setupIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_jmhType_B2> tearIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_jmhType_B2.class, "tearIterationMutex");

    /**
     * This is the invocation level's setup and teardown pair, with the same layout as the two
     * levels above.
     */
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_jmhType_B2> setupInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_jmhType_B2> tearInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_jmhType_B2.class, "tearInvocationMutex");

    /**
     * The volatile ready flags make a write by one thread visible to readers on other threads.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;

}
