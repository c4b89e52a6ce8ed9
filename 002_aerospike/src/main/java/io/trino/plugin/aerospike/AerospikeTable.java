/*
 * Pairs a table handle with a duplicate-free, unmodifiable list of its column handles. Equality,
 * hashing and the text form depend on the handle alone.
 */
package io.trino.plugin.aerospike;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashSet;
import java.util.List;

public class AerospikeTable
{
    private final AerospikeTableHandle tableHandle;
    private final List<AerospikeColumnHandle> columns;

    public AerospikeTable(AerospikeTableHandle tableHandle, List<AerospikeColumnHandle> columns) {
        this.tableHandle = tableHandle;
        // LinkedHashSet drops repeated columns but keeps first-occurrence order, e.g. [a, b, a]
        // becomes [a, b]; the immutable copy cannot be changed through the returned list.
        this.columns = ImmutableList.copyOf(new LinkedHashSet<>(columns));
    }

    public AerospikeTableHandle getTableHandle()
    {
        return tableHandle;
    }

    public List<AerospikeColumnHandle> getColumns()
    {
        return columns;
    }

    @Override
    public int hashCode()
    {
        // Columns are left out of equality and hashing, so two tables with the same handle but
        // different column lists are equal.
        return tableHandle.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AerospikeTable that)) {
            return false;
        }
        return tableHandle.equals(that.tableHandle);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("tableHandle", tableHandle)
                .toString();
    }
}
