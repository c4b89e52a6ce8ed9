package io.trino.plugin.greengagedb.pushdown;

import io.trino.plugin.jdbc.aggregation.BaseImplementAvgBigint;

public class ImplementAvgBigint
        extends BaseImplementAvgBigint
{
    /**
     * Casting the bigint to double precision makes the remote avg return a double, as Trino's does.
     */
    @Override
    protected String getRewriteFormatExpression()
    {
        return "avg(CAST(%s AS double precision))";
    }
}
