/*
 * Empty leaf type that adds nothing and inherits every member from its superclass.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkBingTilesAround_BenchmarkData_jmhType extends BenchmarkBingTilesAround_BenchmarkData_jmhType_B3 {
}
