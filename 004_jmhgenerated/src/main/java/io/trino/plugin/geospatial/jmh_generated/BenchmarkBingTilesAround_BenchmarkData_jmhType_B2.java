/*
 * Gives each instance six volatile int flags, one setup and one teardown flag for each of three
 * levels named trial, iteration and invocation, and pairs every flag with a static
 * AtomicIntegerFieldUpdater. Through these updaters, code holding an instance can change a flag
 * atomically, for example by compare-and-set from 0 to 1, without allocating a separate atomic
 * object for each instance.
 */
package io.trino.plugin.geospatial.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkBingTilesAround_BenchmarkData_jmhType_B2 extends BenchmarkBingTilesAround_BenchmarkData_jmhType_B1 {
    /**
     * Starts at 0, as every int field does, until it is changed through its updater.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * newUpdater finds the field by this string when the class initializes, so renaming the field
     * or dropping volatile makes the class fail to load.
     */
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_BenchmarkData_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_BenchmarkData_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_BenchmarkData_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_BenchmarkData_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_BenchmarkData_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_BenchmarkData_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_BenchmarkData_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_BenchmarkData_jmhType_B2.class, "tearIterationMutex");
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_BenchmarkData_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_BenchmarkData_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_BenchmarkData_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_BenchmarkData_jmhType_B2.class, "tearInvocationMutex");
}
