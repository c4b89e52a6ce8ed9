/*
 * Declares six volatile int flags on each instance: a setup and a teardown flag for each of the
 * trial, iteration and invocation levels. Each flag has a static AtomicIntegerFieldUpdater, so
 * atomic operations such as compareAndSet or getAndSet can act on that field of any instance
 * without an AtomicInteger per object.
 */
package io.trino.plugin.geospatial.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2 extends BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B1 {
    /**
     * Defaults to 0; volatile makes a write by one thread visible to later reads by others.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * One static updater serves every instance, and the instance is passed on each call; the named
     * field must stay a volatile int, or newUpdater throws when the class loads.
     */
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2.class, "tearIterationMutex");
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B2.class, "tearInvocationMutex");
}
