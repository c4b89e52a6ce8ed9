/*
 * Empty leaf type; all of its members come from its superclass.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkGeometryAggregations_Context_jmhType extends BenchmarkGeometryAggregations_Context_jmhType_B3 {
}
