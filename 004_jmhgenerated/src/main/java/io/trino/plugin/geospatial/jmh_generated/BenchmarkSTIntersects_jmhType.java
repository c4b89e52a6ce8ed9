/*
 * No members; inherits everything from BenchmarkSTIntersects_jmhType_B3.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkSTIntersects_jmhType extends io.trino.plugin.geospatial.jmh_generated.BenchmarkSTIntersects_jmhType_B3 {
}
