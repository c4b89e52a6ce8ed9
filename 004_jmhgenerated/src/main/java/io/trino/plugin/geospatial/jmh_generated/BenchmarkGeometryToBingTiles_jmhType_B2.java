/*
 * Gives every instance six volatile int flags, setup and teardown for the trial, iteration and
 * invocation levels, and matches each with a static AtomicIntegerFieldUpdater. Updates made
 * through an updater are atomic on the chosen instance's field, so of two threads calling
 * compareAndSet(instance, 0, 1), only one gets true.
 */
package io.trino.plugin.geospatial.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkGeometryToBingTiles_jmhType_B2 extends BenchmarkGeometryToBingTiles_jmhType_B1 {
    /**
     * Like every int field, it starts at 0; only atomic calls through the matching updater change
     * it in one indivisible step.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The updater is built once per class and then shared; the field name string has to match
     * exactly, or class initialization fails.
     */
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_jmhType_B2.class, "tearIterationMutex");
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_jmhType_B2.class, "tearInvocationMutex");
}
