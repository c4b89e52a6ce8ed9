/*
 * Extends its superclass with six volatile int flags per instance, one setup and one teardown flag
 * for the trial, iteration and invocation levels. Each flag has a static
 * AtomicIntegerFieldUpdater, so threads sharing one instance can change it atomically, for example
 * by compare-and-set from 0 to 1, where only one competing call succeeds.
 */
package io.trino.plugin.geospatial.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkGeometryAggregations_Context_jmhType_B2 extends BenchmarkGeometryAggregations_Context_jmhType_B1 {
    /**
     * Initial value 0; reads and writes are volatile, so other threads see a change without extra
     * locking.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * newUpdater resolves the field name by reflection once, when the class initializes; a renamed
     * field or a missing volatile modifier makes that initialization throw.
     */
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_Context_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_Context_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_Context_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_Context_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_Context_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_Context_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_Context_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_Context_jmhType_B2.class, "tearIterationMutex");
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_Context_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_Context_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkGeometryAggregations_Context_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkGeometryAggregations_Context_jmhType_B2.class, "tearInvocationMutex");
}
