/*
 * Empty leaf type that inherits everything from its superclass.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkGeometryAggregations_jmhType extends BenchmarkGeometryAggregations_jmhType_B3 {
}
