/*
 * Empty subclass; its fields come from BenchmarkSTContains_BenchmarkData_jmhType_B3.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkSTContains_BenchmarkData_jmhType extends io.trino.plugin.geospatial.jmh_generated.BenchmarkSTContains_BenchmarkData_jmhType_B3 {
}
