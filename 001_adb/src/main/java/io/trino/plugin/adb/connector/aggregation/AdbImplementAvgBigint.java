/*
 * Renders a bigint average as avg over a double precision cast of the argument.
 */
package io.trino.plugin.adb.connector.aggregation;

import io.trino.plugin.jdbc.aggregation.BaseImplementAvgBigint;

public class AdbImplementAvgBigint
        extends BaseImplementAvgBigint
{
    @Override
    protected String getRewriteFormatExpression()
    {
        return "avg(CAST(%s AS double precision))";
    }
}
