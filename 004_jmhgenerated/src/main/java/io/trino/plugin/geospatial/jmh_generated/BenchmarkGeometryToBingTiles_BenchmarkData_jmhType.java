/*
 * Empty leaf type with no members of its own beyond those of its superclass.
 */
package io.trino.plugin.geospatial.jmh_generated;

public class BenchmarkGeometryToBingTiles_BenchmarkData_jmhType extends BenchmarkGeometryToBingTiles_BenchmarkData_jmhType_B3 {
}
