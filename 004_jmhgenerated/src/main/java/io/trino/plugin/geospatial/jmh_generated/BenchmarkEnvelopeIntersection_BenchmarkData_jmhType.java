/*
 * Empty leaf type that inherits all of its state from its superclass.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkEnvelopeIntersection_BenchmarkData_jmhType extends BenchmarkEnvelopeIntersection_BenchmarkData_jmhType_B3 {
}
