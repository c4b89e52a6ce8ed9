/*
 * Empty leaf type that inherits all behaviour from its superclass.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkGeometryToBingTiles_jmhType extends BenchmarkGeometryToBingTiles_jmhType_B3 {
}
