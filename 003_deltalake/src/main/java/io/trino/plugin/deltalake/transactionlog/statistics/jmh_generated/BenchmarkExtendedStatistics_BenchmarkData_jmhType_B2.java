/*
 * Holds coordination state for three levels: trial, iteration and invocation. Each level has a
 * pair of volatile int fields for setup and teardown, two static updaters that give atomic access
 * to those fields, and a volatile ready flag.
 */
package io.trino.plugin.deltalake.transactionlog.statistics.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2 extends BenchmarkExtendedStatistics_BenchmarkData_jmhType_B1
{
    /**
     * These are plain volatile ints rather than AtomicInteger objects, so each instance carries
     * only the int, and atomic operations go through the shared static updaters.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * newUpdater looks up the named field by reflection when the class is initialized. The field
     * must be a volatile int, and renaming it without changing this string fails class
     * initialization.
     */
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2> setupTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2> tearTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2.class, "tearTrialMutex");

    /**
     * This is the same setup and teardown pair as the trial level, but for the iteration level.
     */
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2> setupIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2> tearIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2> setupInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2> tearInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(BenchmarkExtendedStatistics_BenchmarkData_jmhType_B2.class, "tearInvocationMutex");

    /**
     * Being volatile, a flag written by one thread is seen by other threads without locking.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;

}
