/*
 * Adds six volatile int flags to each instance, a setup and a teardown flag for each of the trial,
 * iteration and invocation levels, each with its own static AtomicIntegerFieldUpdater. A caller
 * can change a flag on a shared instance atomically, for example with compareAndSet(instance, 0,
 * 1), and only one of several racing threads sees that call return true.
 */
package io.trino.plugin.geospatial.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkBingTilesAround_jmhType_B2 extends BenchmarkBingTilesAround_jmhType_B1 {
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The string must match the volatile int field's name exactly, because newUpdater resolves it
     * by reflection and throws during class initialization otherwise.
     */
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_jmhType_B2.class, "tearIterationMutex");
    /**
     * Both invocation flags use the same atomic update scheme as the trial and iteration pairs.
     */
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<BenchmarkBingTilesAround_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BenchmarkBingTilesAround_jmhType_B2.class, "tearInvocationMutex");
}
