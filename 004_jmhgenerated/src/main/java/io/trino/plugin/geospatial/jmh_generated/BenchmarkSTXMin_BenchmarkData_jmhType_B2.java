/*
 * Keeps three pairs of volatile int flags, setup and tear at trial, iteration and invocation
 * scope, and one static final AtomicIntegerFieldUpdater per flag so that each object's flags can
 * be checked and changed in a single atomic step. The updaters are looked up by name when the
 * class loads, and one set serves every instance.
 */
package io.trino.plugin.geospatial.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BenchmarkSTXMin_BenchmarkData_jmhType_B2 extends io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B1 {

   /**
    * Volatile and int, both of which newUpdater requires; each starts at 0.
    */
   public volatile int setupTrialMutex;
   public volatile int tearTrialMutex;

   /**
    * With the flag at 1, compareAndSet(obj, 0, 1) returns false and leaves it at 1; set(obj, 0)
    * lets the next such call succeed.
    */
   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2.class, "setupTrialMutex");
   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2.class, "tearTrialMutex");

   public volatile int setupIterationMutex;
   public volatile int tearIterationMutex;

   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2.class, "setupIterationMutex");
   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2.class, "tearIterationMutex");

   public volatile int setupInvocationMutex;
   public volatile int tearInvocationMutex;

   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2.class, "setupInvocationMutex");
   /**
    * Last of the six updaters; its string must match tearInvocationMutex.
    */
   public static final AtomicIntegerFieldUpdater<io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(io.trino.plugin.geospatial.jmh_generated.BenchmarkSTXMin_BenchmarkData_jmhType_B2.class, "tearInvocationMutex");
}
