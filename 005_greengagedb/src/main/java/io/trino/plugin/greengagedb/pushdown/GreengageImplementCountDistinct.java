package io.trino.plugin.greengagedb.pushdown;

import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.aggregation.ImplementCountDistinct;

/**
 * count(DISTINCT x). The remote collations are deterministic, so equal strings are equal bytes
 * and character columns can be counted remotely as well.
 */
public class GreengageImplementCountDistinct
        extends ImplementCountDistinct
{
    public GreengageImplementCountDistinct(JdbcTypeHandle bigintTypeHandle)
    {
        super(bigintTypeHandle, true);
    }
}
