/*
 * A JDBC split that also carries the table's distribution column names and a flag that forces the
 * JDBC read path. It is created and deserialized through Jackson, so it can travel from the
 * coordinator to workers. GreengageSplitPlanner puts a segment filter such as "gp_segment_id % 4 =
 * 1" in additionalPredicate, or leaves it empty for a single whole-table split. withDynamicFilter
 * rebuilds the split with every field kept except the filter, and ParallelCursorWorkerSplit
 * extends this type.
 */
package io.trino.plugin.greengagedb.split;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.airlift.slice.SizeOf;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.spi.predicate.TupleDomain;

import java.util.List;
import java.util.Optional;

import static io.airlift.slice.SizeOf.estimatedSizeOf;
import static io.airlift.slice.SizeOf.instanceSize;
import static io.airlift.slice.SizeOf.sizeOf;
import static java.util.Objects.requireNonNull;

public class GreengageDbJdbcSplit
        extends JdbcSplit
{
    /**
     * Shallow size of one instance, which already covers the forceJdbcRead boolean. It is the base
     * that getRetainedSizeInBytes adds the referenced objects to.
     */
    private static final int INSTANCE_SIZE = instanceSize(GreengageDbJdbcSplit.class);

    private final List<String> distributionColumns;
    private final boolean forceJdbcRead;

    /**
     * The JSON property names here must match the names the split is serialized under, or a split
     * sent to a worker cannot be rebuilt.
     */
    @JsonCreator
    public GreengageDbJdbcSplit(
            @JsonProperty("distributionColumns") List<String> distributionColumns,
            @JsonProperty("additionalPredicate") Optional<String> additionalPredicate,
            @JsonProperty("dynamicFilter") TupleDomain<JdbcColumnHandle> dynamicFilter,
            @JsonProperty("forceJdbcRead") boolean forceJdbcRead)
    {
        super(additionalPredicate, dynamicFilter);
        this.distributionColumns = requireNonNull(distributionColumns, "distributionColumns is null");
        this.forceJdbcRead = forceJdbcRead;
    }

    /**
     * Non-Jackson constructor that defaults forceJdbcRead to false.
     */
    public GreengageDbJdbcSplit(
            List<String> distributionColumns,
            Optional<String> additionalPredicate,
            TupleDomain<JdbcColumnHandle> dynamicFilter)
    {
        this(distributionColumns, additionalPredicate, dynamicFilter, false);
    }

    /**
     * Keeps the distribution columns, the predicate and the flag, replacing only the dynamic
     * filter.
     */
    @Override
    public GreengageDbJdbcSplit withDynamicFilter(TupleDomain<JdbcColumnHandle> dynamicFilter)
    {
        return new GreengageDbJdbcSplit(
                distributionColumns,
                getAdditionalPredicate(),
                dynamicFilter,
                forceJdbcRead);
    }

    @JsonProperty
    public List<String> getDistributionColumns()
    {
        return distributionColumns;
    }

    @JsonProperty
    public boolean isForceJdbcRead()
    {
        return forceJdbcRead;
    }

    /**
     * Adds the optional predicate string, the dynamic filter's column handles and the list of
     * column name strings to the shallow size.
     */
    @Override
    public long getRetainedSizeInBytes()
    {
        return INSTANCE_SIZE
                + sizeOf(getAdditionalPredicate(), SizeOf::estimatedSizeOf)
                + getDynamicFilter().getRetainedSizeInBytes(JdbcColumnHandle::getRetainedSizeInBytes)
                + estimatedSizeOf(distributionColumns, SizeOf::estimatedSizeOf);
    }

    @Override
    public String toString()
    {
        return "GreengageDbJdbcSplit{"
                + "distributionColumns=" + distributionColumns
                + ", additionalPredicate=" + getAdditionalPredicate()
                + ", dynamicFilter=" + getDynamicFilter()
                + ", forceJdbcRead=" + forceJdbcRead
                + '}';
    }
}
