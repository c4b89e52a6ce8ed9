/*
 * Empty leaf type that only inherits from its superclass.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkEnvelopeIntersection_jmhType extends BenchmarkEnvelopeIntersection_jmhType_B3 {
}
