/*
 * Empty leaf type whose members all come from its superclass.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkBingTilesAround_jmhType extends BenchmarkBingTilesAround_jmhType_B3 {
}
