/*
 * Publishes the connector's four per-session settings and gives static readers for them. The
 * constructor builds the property list once from the plugin config, so each config value becomes
 * that property's session default. getSessionProperties hands the same list to the engine. Other
 * code reads a session's current value through the static getters, which use the same name
 * constants as the list. All four properties are declared with the hidden flag set to false, so
 * none of them is hidden.
 */
package io.trino.plugin.adb.connector;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.airlift.units.Duration;
import io.trino.plugin.adb.AdbPluginConfig;
import io.trino.plugin.base.session.PropertyMetadataUtil;
import io.trino.plugin.base.session.SessionPropertiesProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.session.PropertyMetadata;

import java.util.List;
import java.util.Optional;

public class AdbSessionProperties
        implements SessionPropertiesProvider
{
    /**
     * Public, unlike the other three names, so code outside this class can refer to the array
     * mapping property by name.
     */
    public static final String ARRAY_MAPPING_PROPERTY = "array_mapping";
    private static final String MAX_SCAN_PARALLELISM_PROPERTY = "max_scan_parallelism";
    private static final String GPFDIST_RETRY_TIMEOUT_PROPERTY = "gpfdist_retry_timeout";
    private static final String ENABLE_STRING_PUSHDOWN_WITH_COLLATE_PROPERTY = "enable_string_pushdown_with_collate";

    private final List<PropertyMetadata<?>> sessionProperties;

    @Inject
    public AdbSessionProperties(AdbPluginConfig adbPluginConfig)
    {
        // Config values are read only here, at construction, so each default is fixed for the life
        // of this instance. Each entry pairs a name, a description, a default and the hidden flag,
        // and the enum entry also takes the enum class.
        sessionProperties = ImmutableList.of(
                PropertyMetadata.enumProperty(
                        ARRAY_MAPPING_PROPERTY,
                        "Handling of PostgreSql arrays",
                        AdbPluginConfig.ArrayMapping.class,
                        adbPluginConfig.getArrayMapping(),
                        false),
                PropertyMetadata.integerProperty(
                        MAX_SCAN_PARALLELISM_PROPERTY,
                        "Maximum degree of parallelism when scanning tables. Defaults to 1.",
                        adbPluginConfig.getMaxScanParallelism(),
                        false),
                PropertyMetadata.booleanProperty(
                        ENABLE_STRING_PUSHDOWN_WITH_COLLATE_PROPERTY,
                        "Enable string pushdown with collate (experimental). Default false",
                        adbPluginConfig.isEnableStringPushdownWithCollate(),
                        false
                ),
                PropertyMetadataUtil.durationProperty(
                        GPFDIST_RETRY_TIMEOUT_PROPERTY,
                        "Value of adb gpfdist_retry_timeout property",
                        adbPluginConfig.getGpfdistRetryTimeout(),
                        false
                )
        );
    }

    @Override
    public List<PropertyMetadata<?>> getSessionProperties()
    {
        return sessionProperties;
    }

    public static AdbPluginConfig.ArrayMapping getArrayMapping(ConnectorSession session)
    {
        // A session with no explicit setting gets the config default from the list above, typed as
        // the enum.
        return session.getProperty(ARRAY_MAPPING_PROPERTY, AdbPluginConfig.ArrayMapping.class);
    }

    public static boolean isEnableStringPushdownWithCollate(ConnectorSession session)
    {
        // The boxed Boolean from the session is unboxed to the primitive return type.
        return session.getProperty(ENABLE_STRING_PUSHDOWN_WITH_COLLATE_PROPERTY, Boolean.class);
    }

    public static int getMaxScanParallelism(ConnectorSession session)
    {
        // The boxed Integer is unboxed to int, so callers get a plain parallelism count.
        return session.getProperty(MAX_SCAN_PARALLELISM_PROPERTY, Integer.class);
    }

    public static Optional<Duration> getGpfdistRetryTimeout(ConnectorSession session)
    {
        // Optional.ofNullable turns a null value into an empty Optional rather than handing
        // callers null.
        return Optional.ofNullable(session.getProperty(GPFDIST_RETRY_TIMEOUT_PROPERTY, Duration.class));
    }
}
