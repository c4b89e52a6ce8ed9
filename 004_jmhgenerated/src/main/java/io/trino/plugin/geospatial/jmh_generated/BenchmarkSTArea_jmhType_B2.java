/*
 * Declares per-instance volatile int flags for setup and teardown at the trial, iteration and
 * invocation levels, and one static AtomicIntegerFieldUpdater per flag so that any caller holding
 * an instance can test and change a flag in one atomic step. The flags share no state across
 * objects; only the updater objects are shared.
 */
package io.trino.plugin.geospatial.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkSTArea_jmhType_B2 extends io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B1 {

   public volatile int setupTrialMutex;
   public volatile int tearTrialMutex;

   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2.class, "setupTrialMutex");
   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2.class, "tearTrialMutex");

   /**
    * Like the trial pair above, these are separate fields with their own updaters, so changing one
    * level never touches another.
    */
   public volatile int setupIterationMutex;
   public volatile int tearIterationMutex;

   /**
    * Updater lookups by name happen once, when the class initializes, not on each use.
    */
   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2.class, "setupIterationMutex");
   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2.class, "tearIterationMutex");

   /**
    * Like the others, these read 0 until an updater or a direct write changes them.
    */
   public volatile int setupInvocationMutex;
   public volatile int tearInvocationMutex;

   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2.class, "setupInvocationMutex");
   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTArea_jmhType_B2.class, "tearInvocationMutex");
}
