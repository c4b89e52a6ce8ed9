/*
 * Immutable record of one read-path choice made by GreengageReadPathSelector, which the page
 * source provider logs and routes on.
 */
package io.trino.plugin.greengagedb.client.source;

import io.trino.plugin.greengagedb.config.GreengageDbConfig;

import java.util.List;

public record PageSourceDecision(
        GreengageDbConfig.ReadMode requestedReadMode,
        GreengageDbConfig.ScanParallelism scanParallelism,
        GreengageReadPathSelector.SelectedReadPath selectedReadPath,
        boolean fallbackApplied,
        List<String> reasons)
{
    public PageSourceDecision
    {
        // Copies reasons so later changes to the caller's list cannot leak in; List.copyOf rejects
        // a null list or null elements.
        reasons = List.copyOf(reasons);
    }
}
