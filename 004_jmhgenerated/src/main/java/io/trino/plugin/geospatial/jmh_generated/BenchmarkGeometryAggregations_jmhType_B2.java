/*
 * Holds six volatile int flags for each instance, setup and teardown for the trial, iteration and
 * invocation levels, each paired with a static AtomicIntegerFieldUpdater. Atomic operations
 * through an updater act on one instance's field at a time; for example, two threads calling
 * compareAndSet(instance, 0, 1) on the same instance cannot both succeed.
 */
package io.trino.plugin.geospatial.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkGeometryAggregations_jmhType_B2 extends BenchmarkGeometryAggregations_jmhType_B1 {
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The field name is given as a string, so the compiler does not check it; a mismatch makes
     * class initialization throw.
     */
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_jmhType_B2.class, "tearIterationMutex");
    /**
     * The invocation-level pair works like the trial and iteration pairs above.
     */
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_jmhType_B2.class, "tearInvocationMutex");
}
