/*
 * Adds no members of its own, so every field it has is inherited from its superclass chain.
 */
package io.trino.plugin.deltalake.transactionlog.statistics.jmh_generated;

public class BenchmarkExtendedStatistics_jmhType extends BenchmarkExtendedStatistics_jmhType_B3
{
}
