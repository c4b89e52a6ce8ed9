/*
 * Immutable snapshot of the primary segments read by GreengageClusterInfoProvider. The constructor
 * rejects a null list and copies it into an ImmutableList, which also rejects null elements.
 * Callers read the segments, their ids in list order, or whether there are none.
 */
package io.trino.plugin.greengagedb.split;

import com.google.common.collect.ImmutableList;

import java.util.List;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static java.util.Objects.requireNonNull;

public final class GreengageDbClusterInfo
{
    private final List<GreengageDbSegment> segments;

    public GreengageDbClusterInfo(List<GreengageDbSegment> segments)
    {
        this.segments = ImmutableList.copyOf(requireNonNull(segments, "segments is null"));
    }

    public List<GreengageDbSegment> getSegments()
    {
        return segments;
    }

    /**
     * Builds a new list on each call, keeping the segment order, which is by content id when
     * loaded by the provider.
     */
    public List<Integer> getSegmentIds()
    {
        return segments.stream()
                .map(GreengageDbSegment::segmentId)
                .collect(toImmutableList());
    }

    public boolean isEmpty()
    {
        return segments.isEmpty();
    }
}
