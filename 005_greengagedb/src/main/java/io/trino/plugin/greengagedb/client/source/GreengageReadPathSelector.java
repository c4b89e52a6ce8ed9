/*
 * Decides which read path one scan uses, from session settings, the table handle, the requested
 * columns and whether gpfdist supports their types. Each session setting falls back to the
 * connector config when the session lookup throws. Conditions that force JDBC are gathered first;
 * if any exist, jdbcOrFail either picks JDBC or throws. Otherwise the requested mode decides: JDBC
 * and PARALLEL_CURSOR are taken as they are, GPFDIST needs gpfdist enabled and supported columns
 * and otherwise obeys the fallback policy, and AUTO prefers gpfdist but quietly uses JDBC. The
 * result is an immutable PageSourceDecision.
 */
package io.trino.plugin.greengagedb.client.source;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.greengagedb.config.GreengageDbConfig;
import io.trino.plugin.greengagedb.config.GreengageDbGpfdistConfig;
import io.trino.plugin.greengagedb.config.GreengageDbSessionProperties;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;

import java.util.ArrayList;
import java.util.List;

import static io.trino.spi.StandardErrorCode.NOT_SUPPORTED;
import static java.util.Objects.requireNonNull;

public class GreengageReadPathSelector
{
    private static final Logger log = Logger.get(GreengageReadPathSelector.class);

    private final GreengageDbConfig config;
    private final GreengageDbGpfdistConfig gpfdistConfig;

    @Inject
    public GreengageReadPathSelector(GreengageDbConfig config, GreengageDbGpfdistConfig gpfdistConfig)
    {
        this.config = requireNonNull(config, "config is null");
        this.gpfdistConfig = requireNonNull(gpfdistConfig, "gpfdistConfig is null");
    }

    /**
     * Collects reasons in a fixed order; capacity 5 matches the five checks. Example:
     * PARALLEL_CURSOR with SINGLE parallelism on a sorted table gives ["sort_order",
     * "parallel_cursor_requires_segment_parallelism"].
     */
    private static List<String> forceJdbcReasons(
            JdbcTableHandle tableHandle,
            List<JdbcColumnHandle> columns,
            GreengageDbConfig.ReadMode requestedReadMode,
            GreengageDbConfig.ScanParallelism scanParallelism)
    {
        List<String> reasons = new ArrayList<>(5);
        // An empty column list forces JDBC only for GPFDIST and AUTO; JDBC and PARALLEL_CURSOR
        // requests ignore it.
        if (columns.isEmpty() && noColumnsRequireJdbc(requestedReadMode)) {
            reasons.add("no_columns");
        }
        if (containsMergeRowId(columns)) {
            reasons.add("merge_row_id");
        }
        if (tableHandle.getSortOrder().isPresent()) {
            reasons.add("sort_order");
        }
        if (!tableHandle.getUpdateAssignments().isEmpty()) {
            reasons.add("update_assignments");
        }
        if (requestedReadMode == GreengageDbConfig.ReadMode.PARALLEL_CURSOR
                && scanParallelism == GreengageDbConfig.ScanParallelism.SINGLE) {
            reasons.add("parallel_cursor_requires_segment_parallelism");
        }
        return reasons;
    }

    private static boolean noColumnsRequireJdbc(GreengageDbConfig.ReadMode requestedReadMode)
    {
        return requestedReadMode == GreengageDbConfig.ReadMode.GPFDIST
                || requestedReadMode == GreengageDbConfig.ReadMode.AUTO;
    }

    private static boolean containsMergeRowId(List<JdbcColumnHandle> columns)
    {
        // The name match ignores case, so any casing of the merge row id column forces JDBC.
        return columns.stream().anyMatch(column -> column.getColumnName().equalsIgnoreCase("$merge_row_id"));
    }

    public PageSourceDecision decide(
            ConnectorSession session,
            JdbcTableHandle tableHandle,
            List<JdbcColumnHandle> columns,
            boolean gpfdistColumnsSupported)
    {
        // Each setting is read on its own, so one failed session lookup falls back to config
        // without affecting the others.
        GreengageDbConfig.ReadMode requestedReadMode = getEffectiveReadMode(session);
        GreengageDbConfig.ReadFallbackPolicy fallbackPolicy = getReadFallbackPolicy(session);
        GreengageDbConfig.ScanParallelism scanParallelism = getEffectiveScanParallelism(session);
        boolean gpfdistEnabled = isGpfdistEnabled(session);

        List<String> forceJdbcReasons = forceJdbcReasons(tableHandle, columns, requestedReadMode, scanParallelism);
        // Forced reasons win over the mode switch; for JDBC and AUTO requests jdbcOrFail always
        // returns JDBC, while the other modes obey the fallback policy.
        if (!forceJdbcReasons.isEmpty()) {
            return jdbcOrFail(requestedReadMode, fallbackPolicy, scanParallelism, forceJdbcReasons);
        }

        return switch (requestedReadMode) {
            case JDBC -> new PageSourceDecision(
                    requestedReadMode,
                    scanParallelism,
                    SelectedReadPath.JDBC,
                    false,
                    List.of());
            // Selected without any gpfdist checks; the SINGLE-parallelism conflict has already
            // been caught by forceJdbcReasons.
            case PARALLEL_CURSOR -> new PageSourceDecision(
                    requestedReadMode,
                    scanParallelism,
                    SelectedReadPath.PARALLEL_CURSOR,
                    false,
                    List.of());
            case GPFDIST -> resolveGpfdistDecision(requestedReadMode, fallbackPolicy, scanParallelism, gpfdistEnabled, gpfdistColumnsSupported);
            // AUTO reports fallbackApplied false when gpfdist is unavailable, unlike forced JDBC
            // under AUTO, which jdbcOrFail reports as true. Example: AUTO with gpfdist disabled
            // and unsupported types gives JDBC with reasons ["gpfdist_disabled",
            // "gpfdist_unsupported_types"] and no fallback flag.
            case AUTO -> {
                if (gpfdistEnabled && gpfdistColumnsSupported) {
                    yield new PageSourceDecision(
                            requestedReadMode,
                            scanParallelism,
                            SelectedReadPath.GPFDIST,
                            false,
                            List.of());
                }
                List<String> reasons = new ArrayList<>(2);
                if (!gpfdistEnabled) {
                    reasons.add("gpfdist_disabled");
                }
                if (!gpfdistColumnsSupported) {
                    reasons.add("gpfdist_unsupported_types");
                }
                yield new PageSourceDecision(
                        requestedReadMode,
                        scanParallelism,
                        SelectedReadPath.JDBC,
                        false,
                        reasons);
            }
        };
    }

    /**
     * Same checks as the AUTO case, but unmet conditions go through jdbcOrFail, so a policy other
     * than ALLOW turns them into an error.
     */
    private PageSourceDecision resolveGpfdistDecision(
            GreengageDbConfig.ReadMode requestedReadMode,
            GreengageDbConfig.ReadFallbackPolicy fallbackPolicy,
            GreengageDbConfig.ScanParallelism scanParallelism,
            boolean gpfdistEnabled,
            boolean gpfdistColumnsSupported)
    {
        if (gpfdistEnabled && gpfdistColumnsSupported) {
            return new PageSourceDecision(
                    requestedReadMode,
                    scanParallelism,
                    SelectedReadPath.GPFDIST,
                    false,
                    List.of());
        }
        List<String> reasons = new ArrayList<>(2);
        if (!gpfdistEnabled) {
            reasons.add("gpfdist_disabled");
        }
        if (!gpfdistColumnsSupported) {
            reasons.add("gpfdist_unsupported_types");
        }
        return jdbcOrFail(requestedReadMode, fallbackPolicy, scanParallelism, reasons);
    }

    /**
     * Picks JDBC for a JDBC or AUTO request or when the policy is ALLOW; otherwise throws
     * NOT_SUPPORTED listing the reasons. Example: GPFDIST requested, policy not ALLOW, gpfdist
     * disabled throws "Read mode GPFDIST cannot be applied: gpfdist_disabled".
     */
    private PageSourceDecision jdbcOrFail(
            GreengageDbConfig.ReadMode requestedReadMode,
            GreengageDbConfig.ReadFallbackPolicy fallbackPolicy,
            GreengageDbConfig.ScanParallelism scanParallelism,
            List<String> reasons)
    {
        if (requestedReadMode == GreengageDbConfig.ReadMode.JDBC
                || requestedReadMode == GreengageDbConfig.ReadMode.AUTO
                || fallbackPolicy == GreengageDbConfig.ReadFallbackPolicy.ALLOW) {
            return new PageSourceDecision(
                    requestedReadMode,
                    scanParallelism,
                    SelectedReadPath.JDBC,
                    requestedReadMode != GreengageDbConfig.ReadMode.JDBC,
                    reasons);
        }
        throw new TrinoException(NOT_SUPPORTED, "Read mode " + requestedReadMode + " cannot be applied: " + String.join(", ", reasons));
    }

    /**
     * Any RuntimeException from the session lookup is treated as a missing property: it is logged
     * with the config value, and that value is used.
     */
    private GreengageDbConfig.ReadMode getEffectiveReadMode(ConnectorSession session)
    {
        try {
            return GreengageDbSessionProperties.getEffectiveReadMode(session);
        }
        catch (RuntimeException e) {
            log.warn(e, "Session property greengagedb.%s is not registered; falling back to config %s", "read_mode", config.getReadMode());
            return config.getReadMode();
        }
    }

    /**
     * Same lookup-with-config-fallback pattern as the read mode.
     */
    private GreengageDbConfig.ScanParallelism getEffectiveScanParallelism(ConnectorSession session)
    {
        try {
            return GreengageDbSessionProperties.getEffectiveScanParallelism(session);
        }
        catch (RuntimeException e) {
            log.warn(e, "Session property greengagedb.%s is not registered; falling back to config %s", "scan_parallelism", config.getScanParallelism());
            return config.getScanParallelism();
        }
    }

    /**
     * Same lookup-with-config-fallback pattern; this value only matters in jdbcOrFail.
     */
    private GreengageDbConfig.ReadFallbackPolicy getReadFallbackPolicy(ConnectorSession session)
    {
        try {
            return GreengageDbSessionProperties.getReadFallbackPolicy(session);
        }
        catch (RuntimeException e) {
            log.warn(e, "Session property greengagedb.%s is not registered; falling back to config %s", "read_fallback", config.getReadFallbackPolicy());
            return config.getReadFallbackPolicy();
        }
    }

    /**
     * Falls back to the gpfdist config's enabled flag rather than the main connector config.
     */
    private boolean isGpfdistEnabled(ConnectorSession session)
    {
        try {
            return GreengageDbSessionProperties.isGpfdistEnabled(session);
        }
        catch (RuntimeException e) {
            log.warn(e, "Session property greengagedb.%s is not registered; falling back to config %s", "gpfdist_enabled", gpfdistConfig.isEnabled());
            return gpfdistConfig.isEnabled();
        }
    }

    /**
     * The provider's switch handles each of these three paths.
     */
    public enum SelectedReadPath
    {
        JDBC,
        PARALLEL_CURSOR,
        GPFDIST
    }
}
