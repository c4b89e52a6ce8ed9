/*
 * Holds the connector-wide settings that Airlift fills from greengagedb.* catalog properties. Each
 * annotated setter stores one property value and returns this for chaining, and the matching
 * getter hands it to callers. Validation annotations sit on the getters, so Airlift checks ranges
 * and non-null values only after all setters have run, and a bad value stops startup. Optional
 * settings are kept in nullable fields and returned as Optional, so callers can tell an unset
 * property from an explicit value. Four nested enums give the accepted values for array mapping,
 * read mode, scan parallelism and read fallback.
 */
package io.trino.plugin.greengagedb.config;

import com.google.common.collect.ImmutableSet;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.configuration.DefunctConfig;
import io.airlift.configuration.LegacyConfig;
import io.airlift.units.DataSize;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.Set;

/**
 * Airlift rejects any configuration that still sets one of these three retired property names, so
 * startup fails rather than silently ignoring a value that no longer has an effect.
 */
@DefunctConfig({
        "greengagedb.disable-automatic-fetch-size",
        "greengagedb.parallel-cursor.max-active-cursors-per-node",
        "greengagedb.parallel-cursor.small-table-single-split-threshold",
})
public class GreengageDbConfig
{
    // Chosen through greengagedb.array-mapping, or its legacy name; DISABLED is the default
    // assigned to arrayMapping below.
    public enum ArrayMapping
    {
        DISABLED,
        AS_ARRAY,
        AS_JSON,
    }

    // Chosen through greengagedb.read-mode; the property value must name one of these four
    // constants, and AUTO is the field default.
    public enum ReadMode
    {
        AUTO,
        JDBC,
        PARALLEL_CURSOR,
        GPFDIST,
    }

    // Chosen through greengagedb.scan-parallelism; note the field default is SEGMENTS, not SINGLE.
    public enum ScanParallelism
    {
        SINGLE,
        SEGMENTS,
    }

    // Chosen through greengagedb.read-fallback; the field default is ALLOW.
    public enum ReadFallbackPolicy
    {
        ALLOW,
        FORBID,
    }

    private ArrayMapping arrayMapping = ArrayMapping.DISABLED;
    private boolean includeSystemTables;
    // Only three flags start as true: this one and the two geospatial pushdown flags. Every other
    // boolean here starts false through Java's default.
    private boolean enableStringPushdownWithCollate = true;
    private boolean addTrinoRowIdColumn;
    private boolean geospatialPushdownEnabled = true;
    private boolean geospatialAggregatePushdownEnabled = true;
    private boolean geographyEnabled;
    private boolean pushdownFunctionStringEnabled;
    private boolean pushdownFunctionDateTimeEnabled;
    private boolean pushdownDecimalArithmeticEnabled;
    private boolean pushdownDoubleArithmeticEnabled;
    // Boxed Integer so that null can mean not configured; the getter turns that null into
    // Optional.empty().
    private Integer fetchSize;
    private ReadMode readMode = ReadMode.AUTO;
    private ScanParallelism scanParallelism = ScanParallelism.SEGMENTS;
    private ReadFallbackPolicy readFallbackPolicy = ReadFallbackPolicy.ALLOW;
    // Both limits stay null until set and are then validated as at least 1, unlike fetch size,
    // which allows 0.
    private Integer maxSplits;
    private Integer segmentFanoutLimit;
    private String endpointHostOverride;
    // Primitive int, so it defaults to 0, a value the getter's @Min(0) still accepts.
    private int parallelCursorNodeSlotBudget;
    // Null until set; Airlift parses DataSize from strings with a unit, such as 64MB.
    private DataSize parallelCursorPageBufferSize;
    private int parallelCursorEndpointBatchSize = 50_000;
    // Default set of schema names. Several entries appear both with and without a trailing '_',
    // e.g. pg_aoseg and pg_aoseg_. Setting greengagedb.system-schemas replaces this whole set; it
    // is not merged with the defaults.
    private Set<String> systemSchemas = ImmutableSet.of(
            "information_schema",
            "pg_catalog",
            "gp_toolkit",
            "pg_toast",
            "pg_toast_temp_",
            "pg_temp_",
            "pg_aoseg",
            "pg_aoseg_",
            "pg_bitmapindex",
            "pg_bitmapindex_"
    );

    // Airlift validates this getter after binding, so a null passed to setArrayMapping fails
    // startup instead of reaching callers.
    @NotNull
    public ArrayMapping getArrayMapping()
    {
        return arrayMapping;
    }

    // @LegacyConfig keeps the older experimental property name working as an alias. Both names
    // write the same field.
    @LegacyConfig("greengagedb.experimental.array-mapping")
    @Config("greengagedb.array-mapping")
    public GreengageDbConfig setArrayMapping(ArrayMapping arrayMapping)
    {
        this.arrayMapping = arrayMapping;
        return this;
    }

    public boolean isIncludeSystemTables()
    {
        return includeSystemTables;
    }

    @Config("greengagedb.include-system-tables")
    public GreengageDbConfig setIncludeSystemTables(boolean includeSystemTables)
    {
        this.includeSystemTables = includeSystemTables;
        return this;
    }

    public boolean isEnableStringPushdownWithCollate()
    {
        return enableStringPushdownWithCollate;
    }

    @Config("greengagedb.experimental.enable-string-pushdown-with-collate")
    public GreengageDbConfig setEnableStringPushdownWithCollate(boolean enableStringPushdownWithCollate)
    {
        this.enableStringPushdownWithCollate = enableStringPushdownWithCollate;
        return this;
    }

    public boolean isAddTrinoRowIdColumn()
    {
        return addTrinoRowIdColumn;
    }

    @Config("greengagedb.trino-row-id-enabled")
    @ConfigDescription("Automatically add __trino_row_id column for tables created by the connector")
    public GreengageDbConfig setAddTrinoRowIdColumn(boolean addTrinoRowIdColumn)
    {
        this.addTrinoRowIdColumn = addTrinoRowIdColumn;
        return this;
    }

    public boolean isGeospatialPushdownEnabled()
    {
        return geospatialPushdownEnabled;
    }

    @Config("greengagedb.geospatial-pushdown-enabled")
    @ConfigDescription("Enable geospatial predicate/projection/join pushdown")
    public GreengageDbConfig setGeospatialPushdownEnabled(boolean geospatialPushdownEnabled)
    {
        this.geospatialPushdownEnabled = geospatialPushdownEnabled;
        return this;
    }

    public boolean isGeospatialAggregatePushdownEnabled()
    {
        return geospatialAggregatePushdownEnabled;
    }

    @Config("greengagedb.geospatial-aggregate-pushdown-enabled")
    @ConfigDescription("Enable geospatial aggregate pushdown")
    public GreengageDbConfig setGeospatialAggregatePushdownEnabled(boolean geospatialAggregatePushdownEnabled)
    {
        this.geospatialAggregatePushdownEnabled = geospatialAggregatePushdownEnabled;
        return this;
    }

    public boolean isGeographyEnabled()
    {
        return geographyEnabled;
    }

    @Config("greengagedb.geography-enabled")
    @ConfigDescription("Enable geography/SphericalGeography specific features")
    public GreengageDbConfig setGeographyEnabled(boolean geographyEnabled)
    {
        this.geographyEnabled = geographyEnabled;
        return this;
    }

    public boolean isPushdownFunctionStringEnabled()
    {
        return pushdownFunctionStringEnabled;
    }

    @Config("greengagedb.pushdown-function-string-enabled")
    @ConfigDescription("Enable pushdown for safe string scalar functions")
    public GreengageDbConfig setPushdownFunctionStringEnabled(boolean pushdownFunctionStringEnabled)
    {
        this.pushdownFunctionStringEnabled = pushdownFunctionStringEnabled;
        return this;
    }

    public boolean isPushdownFunctionDateTimeEnabled()
    {
        return pushdownFunctionDateTimeEnabled;
    }

    @Config("greengagedb.pushdown-function-datetime-enabled")
    @ConfigDescription("Enable pushdown for safe date/time scalar functions")
    public GreengageDbConfig setPushdownFunctionDateTimeEnabled(boolean pushdownFunctionDateTimeEnabled)
    {
        this.pushdownFunctionDateTimeEnabled = pushdownFunctionDateTimeEnabled;
        return this;
    }

    public boolean isPushdownDecimalArithmeticEnabled()
    {
        return pushdownDecimalArithmeticEnabled;
    }

    @Config("greengagedb.pushdown-decimal-arithmetic-enabled")
    @ConfigDescription("Enable pushdown of decimal arithmetic expressions")
    public GreengageDbConfig setPushdownDecimalArithmeticEnabled(boolean pushdownDecimalArithmeticEnabled)
    {
        this.pushdownDecimalArithmeticEnabled = pushdownDecimalArithmeticEnabled;
        return this;
    }

    public boolean isPushdownDoubleArithmeticEnabled()
    {
        return pushdownDoubleArithmeticEnabled;
    }

    @Config("greengagedb.pushdown-double-arithmetic-enabled")
    @ConfigDescription("Enable pushdown of floating point arithmetic expressions")
    public GreengageDbConfig setPushdownDoubleArithmeticEnabled(boolean pushdownDoubleArithmeticEnabled)
    {
        this.pushdownDoubleArithmeticEnabled = pushdownDoubleArithmeticEnabled;
        return this;
    }

    // The @Min(0) on the type argument is checked against the wrapped value only when one is
    // present. An unset fetch size passes, 0 passes, and -1 fails.
    public Optional<@Min(0) Integer> getFetchSize()
    {
        return Optional.ofNullable(fetchSize);
    }

    @Config("greengagedb.fetch-size")
    @ConfigDescription("GreengageDB fetch size, Trino-specific heuristic is applied if empty")
    public GreengageDbConfig setFetchSize(Integer fetchSize)
    {
        this.fetchSize = fetchSize;
        return this;
    }

    @NotNull
    public Set<String> getSystemSchemas()
    {
        return systemSchemas;
    }

    @Config("greengagedb.system-schemas")
    @ConfigDescription("Comma-separated list of system schemas to hide unless include-system-tables is true; values ending with '_' are treated as prefixes")
    public GreengageDbConfig setSystemSchemas(Set<String> systemSchemas)
    {
        // Copies into an ImmutableSet, so later changes to the caller's set do not leak in,
        // duplicates collapse, and the stored set cannot be modified. Guava throws
        // NullPointerException for a null set or a null element.
        this.systemSchemas = ImmutableSet.copyOf(systemSchemas);
        return this;
    }

    // Unset gives Optional.empty(). A present value must be at least 1, so
    // greengagedb.max-splits=0 fails validation.
    public Optional<@Min(1) Integer> getMaxSplits()
    {
        return Optional.ofNullable(maxSplits);
    }

    @Config("greengagedb.max-splits")
    @ConfigDescription("Maximum number of splits for GreengageDB table scans")
    public GreengageDbConfig setMaxSplits(Integer maxSplits)
    {
        this.maxSplits = maxSplits;
        return this;
    }

    // Same rule as max splits: absent is allowed, and a present value must be 1 or more.
    public Optional<@Min(1) Integer> getSegmentFanoutLimit()
    {
        return Optional.ofNullable(segmentFanoutLimit);
    }

    @Config("greengagedb.segment-fanout-limit")
    @ConfigDescription("Maximum segment fanout for GreengageDB table scans")
    public GreengageDbConfig setSegmentFanoutLimit(Integer segmentFanoutLimit)
    {
        this.segmentFanoutLimit = segmentFanoutLimit;
        return this;
    }

    // The constraint is on the primitive itself. The untouched default 0 therefore always passes,
    // and only negative values are rejected.
    @Min(0)
    public int getParallelCursorNodeSlotBudget()
    {
        return parallelCursorNodeSlotBudget;
    }

    @Config("greengagedb.parallel-cursor.node-slot-budget")
    @ConfigDescription("Maximum GreengageDB resource-group slots used by PARALLEL_CURSOR per Trino node. 0 means automatic resource-group based limit")
    public GreengageDbConfig setParallelCursorNodeSlotBudget(int parallelCursorNodeSlotBudget)
    {
        this.parallelCursorNodeSlotBudget = parallelCursorNodeSlotBudget;
        return this;
    }

    // Optional.empty() when the property was never set. No minimum or maximum size is validated
    // here.
    public Optional<DataSize> getParallelCursorPageBufferSize()
    {
        return Optional.ofNullable(parallelCursorPageBufferSize);
    }

    @Config("greengagedb.parallel-cursor.page-buffer-size")
    @ConfigDescription("Maximum queued page memory per PARALLEL_CURSOR worker split. Not set means automatic heap-based budget")
    public GreengageDbConfig setParallelCursorPageBufferSize(DataSize parallelCursorPageBufferSize)
    {
        this.parallelCursorPageBufferSize = parallelCursorPageBufferSize;
        return this;
    }

    // Default 50,000. Any value of 0 or below fails the @Min(1) check at startup.
    @Min(1)
    public int getParallelCursorEndpointBatchSize()
    {
        return parallelCursorEndpointBatchSize;
    }

    @Config("greengagedb.parallel-cursor.endpoint-batch-size")
    @ConfigDescription("Rows fetched by each PARALLEL_CURSOR endpoint RETRIEVE command")
    public GreengageDbConfig setParallelCursorEndpointBatchSize(int parallelCursorEndpointBatchSize)
    {
        this.parallelCursorEndpointBatchSize = parallelCursorEndpointBatchSize;
        return this;
    }

    // The default is AUTO, so this can be null only if a caller explicitly passes null to the
    // setter, which then fails validation.
    @NotNull
    public ReadMode getReadMode()
    {
        return readMode;
    }

    @Config("greengagedb.read-mode")
    @ConfigDescription("Read path mode: AUTO, JDBC, PARALLEL_CURSOR, GPFDIST")
    public GreengageDbConfig setReadMode(ReadMode readMode)
    {
        this.readMode = readMode;
        return this;
    }

    // Validated non-null like the read mode; the default is SEGMENTS.
    @NotNull
    public ScanParallelism getScanParallelism()
    {
        return scanParallelism;
    }

    @Config("greengagedb.scan-parallelism")
    @ConfigDescription("Split strategy for scans: SINGLE or SEGMENTS")
    public GreengageDbConfig setScanParallelism(ScanParallelism scanParallelism)
    {
        this.scanParallelism = scanParallelism;
        return this;
    }

    // Only null maps to Optional.empty(). An empty string would come back as a present value,
    // because there is no blank check like the one in the gpfdist schema getter.
    public Optional<String> getEndpointHostOverride()
    {
        return Optional.ofNullable(endpointHostOverride);
    }

    @Config("greengagedb.parallel-cursor.endpoint-host")
    @ConfigDescription("Override hostname for parallel cursor endpoint connections (useful when segment hosts are not directly reachable)")
    public GreengageDbConfig setEndpointHostOverride(String endpointHostOverride)
    {
        this.endpointHostOverride = endpointHostOverride;
        return this;
    }

    // Validated non-null; the default is ALLOW.
    @NotNull
    public ReadFallbackPolicy getReadFallbackPolicy()
    {
        return readFallbackPolicy;
    }

    @Config("greengagedb.read-fallback")
    @ConfigDescription("Fallback behavior when selected read mode is not applicable: ALLOW or FORBID")
    public GreengageDbConfig setReadFallbackPolicy(ReadFallbackPolicy readFallbackPolicy)
    {
        this.readFallbackPolicy = readFallbackPolicy;
        return this;
    }
}
