/*
 * Stateless static helpers that decide how many splits a table scan gets, and which segment filter
 * each split carries. buildSplits returns either one split without a predicate, or N splits whose
 * predicates "gp_segment_id % N = i" divide the segments into disjoint buckets.
 * calculateAutoFanoutCap and calculateAutoGpfdistFanoutCap compute split caps from cluster sizes,
 * in the form buildSplits accepts as segmentFanoutLimit. buildParallelCursorWorkerSplits builds
 * the same kind of modulo buckets but pins each split to one worker node.
 */
package io.trino.plugin.greengagedb.split;

import io.airlift.log.Logger;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.spi.Node;
import io.trino.spi.predicate.TupleDomain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public final class GreengageSplitPlanner
{
    private static final Logger log = Logger.get(GreengageSplitPlanner.class);

    private GreengageSplitPlanner() {}

    public static List<JdbcSplit> buildSplits(
            int segmentCount,
            int workerCount,
            Optional<Integer> segmentFanoutLimit,
            boolean replicated,
            boolean forceSingleSplit,
            boolean forceJdbcRead,
            boolean segmentPredicateAllowed,
            List<String> distributionColumns)
    {
        log.debug("Building greengage splits: segmentCount=%d, workerCount=%d, segmentFanoutLimit=%s, replicated=%s, distributionColumns=%s",
                segmentCount,
                workerCount,
                segmentFanoutLimit,
                replicated,
                distributionColumns);

        // Non-positive counts are treated as 1.
        int adjustedWorkerCount = workerCount <= 0 ? 1 : workerCount;
        int adjustedSegmentCount = segmentCount <= 0 ? 1 : segmentCount;

        // Without a limit the cap equals the segment count. For example, 16 segments with a limit
        // of 4 give 4 splits, and with no limit they give 16.
        int splitCap = segmentFanoutLimit.orElse(adjustedSegmentCount);

        int targetSplits = Math.min(adjustedSegmentCount, splitCap);

        // A limit of zero or below would leave targetSplits under 1, so it is raised to 1.
        if (targetSplits < 1) {
            targetSplits = 1;
        }

        // Each of these conditions forces a single split, and the order only decides which message
        // is logged.
        if (replicated) {
            log.debug("Building greengage split for replicated table");
            targetSplits = 1;
        }
        else if (!segmentPredicateAllowed) {
            log.debug("Building single greengage split: segment predicate is not allowed");
            targetSplits = 1;
        }
        else if (forceSingleSplit) {
            log.debug("Building single greengage split: single split requested by planning guard");
            targetSplits = 1;
        }

        List<JdbcSplit> splits = new ArrayList<>();

        // The single split has no predicate, so it reads rows from every segment.
        if (targetSplits == 1) {
            splits.add(new GreengageDbJdbcSplit(distributionColumns, Optional.empty(), TupleDomain.all(), forceJdbcRead));
            return splits;
        }

        // Each split reads the segments whose id falls into its modulo bucket
        for (int i = 0; i < targetSplits; i++) {
            // For targetSplits 4, split 2 gets "gp_segment_id % 4 = 2", which with 16 segments
            // covers segments 2, 6, 10 and 14. The buckets are disjoint and together cover every
            // non-negative id, so each row is read by exactly one split.
            splits.add(new GreengageDbJdbcSplit(
                    distributionColumns,
                    Optional.of("gp_segment_id % " + targetSplits + " = " + i),
                    TupleDomain.all(),
                    forceJdbcRead));
        }

        log.debug(
                "Built %s splits for %d segments and %d workers (segmentFanoutCap=%s)",
                splits,
                adjustedSegmentCount,
                adjustedWorkerCount,
                splitCap);

        return splits;
    }

    /**
     * segmentsPerHost is the ceiling of segments divided by hosts. The cap is the smaller of the
     * segment count and workers times segmentsPerHost, and is at least 1. For example, 24 segments
     * on 4 hosts with 2 workers gives 6 per host and a cap of 12, while 10 workers gives 60,
     * capped at 24.
     */
    public static int calculateAutoFanoutCap(int segmentCount, int workerCount, int primaryHostCount)
    {
        int adjustedSegmentCount = segmentCount <= 0 ? 1 : segmentCount;
        int adjustedWorkerCount = workerCount <= 0 ? 1 : workerCount;
        int adjustedPrimaryHostCount = primaryHostCount <= 0 ? 1 : primaryHostCount;

        int segmentsPerHost = (adjustedSegmentCount + adjustedPrimaryHostCount - 1) / adjustedPrimaryHostCount;
        // The product is computed as a long so that large worker and segment counts cannot
        // overflow before the min.
        long candidateCap = (long) adjustedWorkerCount * segmentsPerHost;

        int cap = (int) Math.min(adjustedSegmentCount, candidateCap);
        return Math.max(1, cap);
    }

    /**
     * Returns the smaller of segments and workers, at least 1. For example, 16 segments and 3
     * workers give 3.
     */
    public static int calculateAutoGpfdistFanoutCap(int segmentCount, int workerCount)
    {
        int adjustedSegmentCount = segmentCount <= 0 ? 1 : segmentCount;
        int adjustedWorkerCount = workerCount <= 0 ? 1 : workerCount;
        return Math.max(1, Math.min(adjustedSegmentCount, adjustedWorkerCount));
    }

    public static List<JdbcSplit> buildParallelCursorWorkerSplits(
            int segmentCount,
            List<Node> workers,
            boolean replicated,
            boolean forceSingleSplit,
            boolean segmentPredicateAllowed,
            List<String> distributionColumns)
    {
        // Fallback single split with no predicate and forceJdbcRead set to true.
        if (replicated || forceSingleSplit || !segmentPredicateAllowed) {
            return List.of(new GreengageDbJdbcSplit(distributionColumns, Optional.empty(), TupleDomain.all(), true));
        }

        // Leaves out the coordinator and sorts by node identifier, so the same node set always
        // maps partitions to the same workers.
        List<Node> scheduledWorkers = workers.stream()
                .filter(node -> !node.isCoordinator())
                .sorted(Comparator.comparing(Node::getNodeIdentifier))
                .toList();
        // When every node is a coordinator, the splits go to those nodes instead.
        if (scheduledWorkers.isEmpty()) {
            scheduledWorkers = workers.stream()
                    .sorted(Comparator.comparing(Node::getNodeIdentifier))
                    .toList();
        }
        if (scheduledWorkers.isEmpty()) {
            return List.of(new GreengageDbJdbcSplit(distributionColumns, Optional.empty(), TupleDomain.all(), true));
        }

        // For example, 16 segments and 3 workers give 3 partitions, with worker i reading
        // "gp_segment_id % 3 = i". Workers beyond the segment count get no split, and a segment
        // count of 0 or less still gives one partition.
        int partitionCount = Math.min(Math.max(1, segmentCount), scheduledWorkers.size());
        List<JdbcSplit> splits = new ArrayList<>();
        for (int partitionId = 0; partitionId < partitionCount; partitionId++) {
            // partitionCount never exceeds the worker count, so this index is always valid.
            Node worker = scheduledWorkers.get(partitionId);
            // These splits pass through a constructor that sets forceJdbcRead to false, unlike the
            // fallback single split above.
            splits.add(new ParallelCursorWorkerSplit(
                    distributionColumns,
                    Optional.of("gp_segment_id % " + partitionCount + " = " + partitionId),
                    TupleDomain.all(),
                    partitionId,
                    partitionCount,
                    worker.getHostAndPort()));
        }

        log.info("Built %s PARALLEL_CURSOR worker splits for %s segments and %s workers", splits.size(), segmentCount, scheduledWorkers.size());
        return splits;
    }
}
