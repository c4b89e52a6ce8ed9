/*
 * Declares the connector's session properties and provides static readers for their current
 * values. Guice injects two configuration objects into the constructor, and each property takes
 * its default from the matching catalog setting. The properties are built once into an immutable
 * list, and getSessionProperties hands that list to the engine for registration. The static
 * getters look values up by the same name constants, so a property must be both registered and
 * read under the same name. The segment fanout limit stores "no cap" as 0, and
 * getSegmentFanoutLimit turns that back into an empty Optional.
 */
package io.trino.plugin.greengagedb.config;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.trino.plugin.base.session.SessionPropertiesProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.session.PropertyMetadata;

import java.util.List;
import java.util.Optional;

import static io.trino.spi.session.PropertyMetadata.booleanProperty;
import static io.trino.spi.session.PropertyMetadata.enumProperty;
import static io.trino.spi.session.PropertyMetadata.integerProperty;

/**
 * Implements SessionPropertiesProvider, so the engine obtains every property declared here through
 * getSessionProperties.
 */
public final class GreengageDbSessionProperties
        implements SessionPropertiesProvider
{
    /**
     * Each constant is both the name users type in SET SESSION and the key used by the static
     * getters below, so changing one changes both sides at once.
     */
    public static final String ARRAY_MAPPING = "array_mapping";
    public static final String ENABLE_STRING_PUSHDOWN_WITH_COLLATE = "enable_string_pushdown_with_collate";
    public static final String GEOSPATIAL_PUSHDOWN_ENABLED = "geospatial_pushdown_enabled";
    public static final String GEOSPATIAL_AGGREGATE_PUSHDOWN_ENABLED = "geospatial_aggregate_pushdown_enabled";
    public static final String GEOGRAPHY_ENABLED = "geography_enabled";
    public static final String PUSHDOWN_FUNCTION_STRING_ENABLED = "pushdown_function_string_enabled";
    public static final String PUSHDOWN_FUNCTION_DATETIME_ENABLED = "pushdown_function_datetime_enabled";
    public static final String PUSHDOWN_DECIMAL_ARITHMETIC_ENABLED = "pushdown_decimal_arithmetic_enabled";
    public static final String PUSHDOWN_DOUBLE_ARITHMETIC_ENABLED = "pushdown_double_arithmetic_enabled";
    public static final String READ_MODE = "read_mode";
    public static final String SCAN_PARALLELISM = "scan_parallelism";
    public static final String SEGMENT_FANOUT_LIMIT = "segment_fanout_limit";
    public static final String READ_FALLBACK = "read_fallback";
    public static final String GPFDIST_ENABLED = "gpfdist_enabled";

    /**
     * Built once in the constructor and never changed afterwards.
     */
    private final List<PropertyMetadata<?>> sessionProperties;

    @Inject
    public GreengageDbSessionProperties(
            GreengageDbConfig greengageDbConfig,
            GreengageDbGpfdistConfig gpfdistConfig)
    {
        // For every property the last argument, false, is the hidden flag, so all of these are
        // visible to users. Each default is read from the injected config objects at construction
        // time. The segment fanout default turns an empty Optional from the config into 0.
        sessionProperties = ImmutableList.of(
                enumProperty(
                        ARRAY_MAPPING,
                        "Handling of GreengageDB arrays",
                        GreengageDbConfig.ArrayMapping.class,
                        greengageDbConfig.getArrayMapping(),
                        false),
                booleanProperty(
                        ENABLE_STRING_PUSHDOWN_WITH_COLLATE,
                        "Enable string pushdown with collate (experimental)",
                        greengageDbConfig.isEnableStringPushdownWithCollate(),
                        false),
                booleanProperty(
                        GEOSPATIAL_PUSHDOWN_ENABLED,
                        "Enable geospatial predicate/projection/join pushdown",
                        greengageDbConfig.isGeospatialPushdownEnabled(),
                        false),
                booleanProperty(
                        GEOSPATIAL_AGGREGATE_PUSHDOWN_ENABLED,
                        "Enable geospatial aggregate pushdown",
                        greengageDbConfig.isGeospatialAggregatePushdownEnabled(),
                        false),
                booleanProperty(
                        GEOGRAPHY_ENABLED,
                        "Enable geography/SphericalGeography specific features",
                        greengageDbConfig.isGeographyEnabled(),
                        false),
                booleanProperty(
                        PUSHDOWN_FUNCTION_STRING_ENABLED,
                        "Enable pushdown for safe string scalar functions",
                        greengageDbConfig.isPushdownFunctionStringEnabled(),
                        false),
                booleanProperty(
                        PUSHDOWN_FUNCTION_DATETIME_ENABLED,
                        "Enable pushdown for safe date/time scalar functions",
                        greengageDbConfig.isPushdownFunctionDateTimeEnabled(),
                        false),
                booleanProperty(
                        PUSHDOWN_DECIMAL_ARITHMETIC_ENABLED,
                        "Enable pushdown of decimal arithmetic expressions",
                        greengageDbConfig.isPushdownDecimalArithmeticEnabled(),
                        false),
                booleanProperty(
                        PUSHDOWN_DOUBLE_ARITHMETIC_ENABLED,
                        "Enable pushdown of floating point arithmetic expressions",
                        greengageDbConfig.isPushdownDoubleArithmeticEnabled(),
                        false),
                enumProperty(
                        READ_MODE,
                        "Read path mode: AUTO, JDBC, PARALLEL_CURSOR, GPFDIST",
                        GreengageDbConfig.ReadMode.class,
                        greengageDbConfig.getReadMode(),
                        false),
                enumProperty(
                        SCAN_PARALLELISM,
                        "Scan split strategy: SINGLE or SEGMENTS",
                        GreengageDbConfig.ScanParallelism.class,
                        greengageDbConfig.getScanParallelism(),
                        false),
                integerProperty(
                        SEGMENT_FANOUT_LIMIT,
                        "Maximum segment fanout for scans. 0 means no explicit cap (segment-count bound only).",
                        greengageDbConfig.getSegmentFanoutLimit().orElse(0),
                        value -> {
                            // Rejects negative values when the session value is set: -1 throws,
                            // while 0 is allowed and means no explicit cap.
                            if (value < 0) {
                                throw new IllegalArgumentException("segment_fanout_limit must be >= 0");
                            }
                        },
                        false),
                enumProperty(
                        READ_FALLBACK,
                        "Fallback behavior when selected read mode is not applicable",
                        GreengageDbConfig.ReadFallbackPolicy.class,
                        greengageDbConfig.getReadFallbackPolicy(),
                        false),
                booleanProperty(
                        GPFDIST_ENABLED,
                        "Enable gpfdist-based read/write path (experimental)",
                        gpfdistConfig.isEnabled(),
                        false));
    }

    /**
     * Each static getter reads the value by its constant and requested type. The boolean getters
     * unbox the returned Boolean into a primitive.
     */
    public static GreengageDbConfig.ArrayMapping getArrayMapping(ConnectorSession session)
    {
        return session.getProperty(ARRAY_MAPPING, GreengageDbConfig.ArrayMapping.class);
    }

    public static boolean isEnableStringPushdownWithCollate(ConnectorSession session)
    {
        return session.getProperty(ENABLE_STRING_PUSHDOWN_WITH_COLLATE, Boolean.class);
    }

    public static boolean isGeospatialPushdownEnabled(ConnectorSession session)
    {
        return session.getProperty(GEOSPATIAL_PUSHDOWN_ENABLED, Boolean.class);
    }

    public static boolean isGeospatialAggregatePushdownEnabled(ConnectorSession session)
    {
        return session.getProperty(GEOSPATIAL_AGGREGATE_PUSHDOWN_ENABLED, Boolean.class);
    }

    public static boolean isGeographyEnabled(ConnectorSession session)
    {
        return session.getProperty(GEOGRAPHY_ENABLED, Boolean.class);
    }

    public static boolean isPushdownFunctionStringEnabled(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_FUNCTION_STRING_ENABLED, Boolean.class);
    }

    public static boolean isPushdownFunctionDateTimeEnabled(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_FUNCTION_DATETIME_ENABLED, Boolean.class);
    }

    public static boolean isPushdownDecimalArithmeticEnabled(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_DECIMAL_ARITHMETIC_ENABLED, Boolean.class);
    }

    public static boolean isPushdownDoubleArithmeticEnabled(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_DOUBLE_ARITHMETIC_ENABLED, Boolean.class);
    }

    public static GreengageDbConfig.ReadMode getReadMode(ConnectorSession session)
    {
        return session.getProperty(READ_MODE, GreengageDbConfig.ReadMode.class);
    }

    public static GreengageDbConfig.ScanParallelism getScanParallelism(ConnectorSession session)
    {
        return session.getProperty(SCAN_PARALLELISM, GreengageDbConfig.ScanParallelism.class);
    }

    /**
     * Converts the stored integer into an Optional, where only a positive value counts as a limit.
     */
    public static Optional<Integer> getSegmentFanoutLimit(ConnectorSession session)
    {
        Integer value = session.getProperty(SEGMENT_FANOUT_LIMIT, Integer.class);
        // A null or 0 gives Optional.empty(). For example, a stored 8 gives Optional.of(8), and a
        // stored 0 gives empty.
        return value != null && value > 0 ? Optional.of(value) : Optional.empty();
    }

    public static GreengageDbConfig.ReadFallbackPolicy getReadFallbackPolicy(ConnectorSession session)
    {
        return session.getProperty(READ_FALLBACK, GreengageDbConfig.ReadFallbackPolicy.class);
    }

    /**
     * Returns exactly what getReadMode returns, with no other setting involved. The two other
     * "effective" getters below also just delegate in the same way.
     */
    public static GreengageDbConfig.ReadMode getEffectiveReadMode(ConnectorSession session)
    {
        return getReadMode(session);
    }

    public static GreengageDbConfig.ScanParallelism getEffectiveScanParallelism(ConnectorSession session)
    {
        return getScanParallelism(session);
    }

    public static Optional<Integer> getEffectiveSegmentFanoutLimit(ConnectorSession session)
    {
        return getSegmentFanoutLimit(session);
    }

    /**
     * This value's default comes from the gpfdist config object, not from the general connector
     * config.
     */
    public static boolean isGpfdistEnabled(ConnectorSession session)
    {
        return session.getProperty(GPFDIST_ENABLED, Boolean.class);
    }

    /**
     * Returns the same immutable list on every call.
     */
    @Override
    public List<PropertyMetadata<?>> getSessionProperties()
    {
        return sessionProperties;
    }
}
