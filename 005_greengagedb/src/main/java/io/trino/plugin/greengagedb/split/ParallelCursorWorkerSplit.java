/*
 * A split that must run on one chosen worker. It carries its partition id and count next to the
 * modulo predicate that selects its segments. isRemotelyAccessible returns false and getAddresses
 * lists only the target node, so the Trino scheduler places it on that node. The constructor keeps
 * 0 <= partitionId < partitionCount, but it does not check that the predicate string uses the same
 * numbers, since GreengageSplitPlanner builds both from one loop. forceJdbcRead is always false
 * for this type. withDynamicFilter preserves the partition and target, so a filtered copy still
 * runs on the same worker.
 */
package io.trino.plugin.greengagedb.split;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.airlift.slice.SizeOf;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.spi.HostAddress;
import io.trino.spi.predicate.TupleDomain;

import java.util.List;
import java.util.Optional;

import static io.airlift.slice.SizeOf.estimatedSizeOf;
import static io.airlift.slice.SizeOf.instanceSize;
import static io.airlift.slice.SizeOf.sizeOf;
import static java.util.Objects.requireNonNull;

public final class ParallelCursorWorkerSplit
        extends GreengageDbJdbcSplit
{
    /**
     * Shallow size of this subclass, covering the two ints and the reference to the target node.
     */
    private static final int INSTANCE_SIZE = instanceSize(ParallelCursorWorkerSplit.class);

    private final int partitionId;
    private final int partitionCount;
    private final HostAddress targetNode;

    @JsonCreator
    public ParallelCursorWorkerSplit(
            @JsonProperty("distributionColumns") List<String> distributionColumns,
            @JsonProperty("additionalPredicate") Optional<String> additionalPredicate,
            @JsonProperty("dynamicFilter") TupleDomain<JdbcColumnHandle> dynamicFilter,
            @JsonProperty("partitionId") int partitionId,
            @JsonProperty("partitionCount") int partitionCount,
            @JsonProperty("targetNode") HostAddress targetNode)
    {
        // Passes false for forceJdbcRead before validating, so that flag is never taken from the
        // JSON for this type.
        super(distributionColumns, additionalPredicate, dynamicFilter, false);
        // Rejects ids outside [0, partitionCount) and non-positive counts, including when rebuilt
        // from JSON on a worker.
        if (partitionId < 0) {
            throw new IllegalArgumentException("partitionId is negative");
        }
        if (partitionCount <= 0) {
            throw new IllegalArgumentException("partitionCount must be positive");
        }
        if (partitionId >= partitionCount) {
            throw new IllegalArgumentException("partitionId must be less than partitionCount");
        }
        this.partitionId = partitionId;
        this.partitionCount = partitionCount;
        this.targetNode = requireNonNull(targetNode, "targetNode is null");
    }

    @Override
    public ParallelCursorWorkerSplit withDynamicFilter(TupleDomain<JdbcColumnHandle> dynamicFilter)
    {
        return new ParallelCursorWorkerSplit(
                getDistributionColumns(),
                getAdditionalPredicate(),
                dynamicFilter,
                partitionId,
                partitionCount,
                targetNode);
    }

    @JsonProperty
    public int getPartitionId()
    {
        return partitionId;
    }

    @JsonProperty
    public int getPartitionCount()
    {
        return partitionCount;
    }

    @JsonProperty
    public HostAddress getTargetNode()
    {
        return targetNode;
    }

    /**
     * False here together with the single address below ties execution to targetNode.
     */
    @Override
    public boolean isRemotelyAccessible()
    {
        return false;
    }

    @Override
    public List<HostAddress> getAddresses()
    {
        return List.of(targetNode);
    }

    /**
     * Adds the target node's retained size to the same parts the parent counts.
     */
    @Override
    public long getRetainedSizeInBytes()
    {
        return INSTANCE_SIZE
                + sizeOf(getAdditionalPredicate(), SizeOf::estimatedSizeOf)
                + getDynamicFilter().getRetainedSizeInBytes(JdbcColumnHandle::getRetainedSizeInBytes)
                + estimatedSizeOf(getDistributionColumns(), SizeOf::estimatedSizeOf)
                + targetNode.getRetainedSizeInBytes();
    }

    @Override
    public String toString()
    {
        return "ParallelCursorWorkerSplit{"
                + "partitionId=" + partitionId
                + ", partitionCount=" + partitionCount
                + ", targetNode=" + targetNode
                + ", distributionColumns=" + getDistributionColumns()
                + ", additionalPredicate=" + getAdditionalPredicate()
                + ", dynamicFilter=" + getDynamicFilter()
                + '}';
    }
}
