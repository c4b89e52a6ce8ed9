/*
 * Exposes the twelve pushdown switches as catalog session properties and provides static lookups
 * for reading them. The constructor turns an AdbPushdownConfig into a fixed list of visible
 * boolean PropertyMetadata, each taking the config value as its default. The engine applies
 * session overrides on top, and the static getters read the effective value from a
 * ConnectorSession. Later config changes do not reach the list, because the defaults are copied
 * when it is built.
 */
package io.trino.plugin.adb.connector;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.trino.plugin.base.session.SessionPropertiesProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.session.PropertyMetadata;

import java.util.List;

public class AdbPushdownSessionProperties
        implements SessionPropertiesProvider
{
    /**
     * Users set these names prefixed with the catalog name, for example SET SESSION
     * mycatalog.pushdown_function_like = false.
     */
    public static final String PUSHDOWN_ENUMS = "pushdown_enums";
    public static final String PUSHDOWN_LITERALS = "pushdown_literals";
    public static final String PUSHDOWN_DECIMAL_ARITHMETICS = "pushdown_decimal_arithmetics";
    public static final String PUSHDOWN_DOUBLE_ARITHMETICS = "pushdown_double_arithmetics";
    public static final String PUSHDOWN_DATETIME_ARITHMETICS = "pushdown_datetime_arithmetics";
    public static final String PUSHDOWN_DATETIME_COMPARISON = "pushdown_datetime_comparison";
    public static final String PUSHDOWN_FUNCTION_CAST = "pushdown_function_cast";
    public static final String PUSHDOWN_FUNCTION_DATE_PART = "pushdown_function_date_part";
    public static final String PUSHDOWN_FUNCTION_LIKE = "pushdown_function_like";
    public static final String PUSHDOWN_FUNCTION_SUBSTRING = "pushdown_function_substring";
    public static final String PUSHDOWN_FUNCTION_UPPER = "pushdown_function_upper";
    /**
     * There are twelve names, one per switch in AdbPushdownConfig, in the same order as the list
     * built below.
     */
    public static final String PUSHDOWN_FUNCTION_LOWER = "pushdown_function_lower";

    /**
     * Built once in the constructor and returned by every getSessionProperties call.
     */
    private final List<PropertyMetadata<?>> sessionProperties;

    /**
     * Receives the bound AdbPushdownConfig, so catalog properties become the session defaults.
     */
    @Inject
    public AdbPushdownSessionProperties(AdbPushdownConfig config)
    {
        ImmutableList.Builder<PropertyMetadata<?>> builder = ImmutableList.builder();
        // Each entry is booleanProperty(name, description, default from config, hidden=false). For
        // example, with adb.pushdown.enums unset the default is false, and with it set to true
        // sessions start with true.
        sessionProperties = builder
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_ENUMS,
                        "Whether to pushdown enums (not safe in the general case because Postgres/Greenplum enum comparison in based on ordinals and not lexicographical order)",
                        config.isPushdownEnums(),
                        false))
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_LITERALS,
                        "Whether to pushdown BOOLEAN, CHAR, REAL and DOUBLE literals, as well as literals with NULL values",
                        config.isPushdownLiterals(),
                        false))
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_DECIMAL_ARITHMETICS,
                        "Whether to pushdown arithmetical operations on DECIMAL data type",
                        config.isPushdownDecimalArithmetics(),
                        false))
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_DOUBLE_ARITHMETICS,
                        "Whether to pushdown arithmetical operations on REAL and DOUBLE data types",
                        config.isPushdownDoubleArithmetics(),
                        false))
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_DATETIME_ARITHMETICS,
                        "Whether to pushdown arithmetical operations on date/time data types",
                        config.isPushdownDatetimeArithmetics(),
                        false))
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_DATETIME_COMPARISON,
                        "Whether to pushdown comparison operations on date/time data types",
                        config.isPushdownDatetimeComparison(),
                        false))
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_FUNCTION_CAST,
                        "Whether to pushdown CAST function",
                        config.isPushdownFunctionCast(),
                        false))
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_FUNCTION_DATE_PART,
                        "Whether to pushdown DATE_PART functions",
                        config.isPushdownFunctionDatePart(),
                        false))
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_FUNCTION_LIKE,
                        "Whether to pushdown LIKE function",
                        config.isPushdownFunctionLike(),
                        false))
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_FUNCTION_SUBSTRING,
                        "Whether to pushdown SUBSTRING function",
                        config.isPushdownFunctionSubstring(),
                        false))
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_FUNCTION_UPPER,
                        "Whether to pushdown UPPER function",
                        config.isPushdownFunctionUpper(),
                        false))
                .add(PropertyMetadata.booleanProperty(
                        PUSHDOWN_FUNCTION_LOWER,
                        "Whether to pushdown LOWER function",
                        config.isPushdownFunctionLower(),
                        false))
                .build();
    }

    /**
     * Returns the same immutable list every time; AdbClientModule registers this class as a
     * session properties provider.
     */
    @Override
    public List<PropertyMetadata<?>> getSessionProperties()
    {
        return sessionProperties;
    }

    /**
     * Returns the session's override if one is set, otherwise the catalog default copied in the
     * constructor; the Boolean is unboxed to the primitive result.
     */
    public static boolean isPushdownEnums(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_ENUMS, Boolean.class);
    }

    /**
     * Read per session, so two sessions on one catalog can see different values.
     */
    public static boolean isPushdownLiterals(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_LITERALS, Boolean.class);
    }

    /**
     * Decimal and double arithmetic are checked separately, so a session may disable one and keep
     * the other.
     */
    public static boolean isPushdownDecimalArithmetics(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_DECIMAL_ARITHMETICS, Boolean.class);
    }

    public static boolean isPushdownDoubleArithmetics(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_DOUBLE_ARITHMETICS, Boolean.class);
    }

    /**
     * Datetime arithmetic and datetime comparison are read from distinct properties.
     */
    public static boolean isPushdownDatetimeArithmetics(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_DATETIME_ARITHMETICS, Boolean.class);
    }

    public static boolean isPushdownDatetimeComparison(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_DATETIME_COMPARISON, Boolean.class);
    }

    /**
     * The function-level switches follow, each covering a single function.
     */
    public static boolean isPushdownFunctionCast(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_FUNCTION_CAST, Boolean.class);
    }

    /**
     * For example, with pushdown_function_date_part set to false in a session, this returns false
     * even when adb.pushdown.function.date-part is true.
     */
    public static boolean isPushdownFunctionDatePart(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_FUNCTION_DATE_PART, Boolean.class);
    }

    public static boolean isPushdownFunctionLike(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_FUNCTION_LIKE, Boolean.class);
    }

    public static boolean isPushdownFunctionSubstring(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_FUNCTION_SUBSTRING, Boolean.class);
    }

    /**
     * UPPER and LOWER are independent, so disabling one leaves the other at its own value.
     */
    public static boolean isPushdownFunctionUpper(ConnectorSession session)
    {
        return session.getProperty(PUSHDOWN_FUNCTION_UPPER, Boolean.class);
    }

    public static boolean isPushdownFunctionLower(ConnectorSession session)
    {
        // The name read here must equal the constant registered in the constructor, or the lookup
        // has no matching property.
        return session.getProperty(PUSHDOWN_FUNCTION_LOWER, Boolean.class);
    }
}
