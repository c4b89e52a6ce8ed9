/*
 * Adds per-instance setup and teardown flags for the trial, iteration and invocation levels, six
 * volatile int fields in all, each reachable through a matching static AtomicIntegerFieldUpdater.
 * Atomic calls such as compareAndSet through these updaters read and change a flag in one step on
 * a shared instance.
 */
package io.trino.plugin.geospatial.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkEnvelopeIntersection_jmhType_B2 extends BenchmarkEnvelopeIntersection_jmhType_B1 {
    /**
     * Each flag is a plain volatile int, not an object, so adding one costs only four bytes per
     * instance.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The updater is bound to this class and the field name here; it needs the field to be a
     * volatile int and throws at class initialization if the name is wrong.
     */
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_jmhType_B2.class, "tearIterationMutex");
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkEnvelopeIntersection_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkEnvelopeIntersection_jmhType_B2.class, "tearInvocationMutex");
}
