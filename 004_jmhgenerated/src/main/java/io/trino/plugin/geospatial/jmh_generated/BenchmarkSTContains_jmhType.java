/*
 * Has no body; inherits every member from BenchmarkSTContains_jmhType_B3.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkSTContains_jmhType extends io.trino.plugin.geospatial.jmh_generated.BenchmarkSTContains_jmhType_B3 {
}
