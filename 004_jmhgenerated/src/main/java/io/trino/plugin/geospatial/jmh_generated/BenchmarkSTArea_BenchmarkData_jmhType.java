/*
 * Empty leaf type whose members are all inherited from its superclass.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkSTArea_BenchmarkData_jmhType extends BenchmarkSTArea_BenchmarkData_jmhType_B3 {
}
