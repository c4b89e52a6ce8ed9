/*
 * Adds six volatile int flags to every instance, a setup and a teardown flag for each of the
 * trial, iteration and invocation levels. Every flag is paired with a static
 * AtomicIntegerFieldUpdater, so code sharing an instance can update one flag in a single atomic
 * step, such as compareAndSet from 0 to 1, without keeping a separate AtomicInteger object for
 * each instance.
 */
package io.trino.plugin.geospatial.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2 extends BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B1 {
    /**
     * Begins at 0; volatile makes each write visible to other threads reading this field.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The string must name a volatile int field declared here; otherwise newUpdater throws and the
     * class cannot initialize.
     */
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2.class, "tearIterationMutex");
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B2.class, "tearInvocationMutex");
}
