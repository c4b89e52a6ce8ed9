/*
 * Holds catalog-wide switches for pushing expressions down to the database, one boolean per kind
 * of literal, operator or function. Each switch is bound from an adb.pushdown.* property, and
 * every switch starts on except enum pushdown. AdbPushdownSessionProperties copies each value into
 * the default of a matching session property, so a session can still override any of them.
 */
package io.trino.plugin.adb.connector;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

public class AdbPushdownConfig
{
    /**
     * Having no initializer, this defaults to false and is the only switch that starts off.
     */
    private boolean pushdownEnums;
    /**
     * The literal, arithmetic and comparison switches are all on unless a catalog property sets
     * them to false.
     */
    private boolean pushdownLiterals = true;
    private boolean pushdownDecimalArithmetics = true;
    private boolean pushdownDoubleArithmetics = true;
    private boolean pushdownDatetimeArithmetics = true;
    private boolean pushdownDatetimeComparison = true;

    /**
     * The per-function switches are also on by default.
     */
    private boolean pushdownFunctionCast = true;
    private boolean pushdownFunctionDatePart = true;
    private boolean pushdownFunctionLike = true;
    private boolean pushdownFunctionSubstring = true;
    private boolean pushdownFunctionUpper = true;
    private boolean pushdownFunctionLower = true;

    /**
     * Seeds the pushdown_enums session default; with adb.pushdown.enums=true, a session sees true
     * until it sets the session property to false.
     */
    public boolean isPushdownEnums()
    {
        return pushdownEnums;
    }

    @Config("adb.pushdown.enums")
    @ConfigDescription("Whether to pushdown enums (not safe in the general case because Postgres/Adb enum comparison in based on ordinals and not lexicographical order)")
    public AdbPushdownConfig setPushdownEnums(boolean pushdownEnums)
    {
        this.pushdownEnums = pushdownEnums;
        return this;
    }

    /**
     * Read once when AdbPushdownSessionProperties is constructed, so a later setter call does not
     * reach a session property list that is already built.
     */
    public boolean isPushdownLiterals()
    {
        return pushdownLiterals;
    }

    @Config("adb.pushdown.literals")
    @ConfigDescription("Whether to pushdown BOOLEAN, CHAR, REAL and DOUBLE literals, as well as literals with NULL values")
    public AdbPushdownConfig setPushdownLiterals(boolean pushdownLiterals)
    {
        this.pushdownLiterals = pushdownLiterals;
        return this;
    }

    public boolean isPushdownDecimalArithmetics()
    {
        return pushdownDecimalArithmetics;
    }

    @Config("adb.pushdown.decimal-arithmetics")
    @ConfigDescription("Whether to pushdown arithmetical operations on DECIMAL data type")
    public AdbPushdownConfig setPushdownDecimalArithmetics(boolean pushdownDecimalArithmetics)
    {
        // Decimal and floating-point arithmetic have separate switches, so either can be disabled
        // alone.
        this.pushdownDecimalArithmetics = pushdownDecimalArithmetics;
        return this;
    }

    public boolean isPushdownDoubleArithmetics()
    {
        return pushdownDoubleArithmetics;
    }

    @Config("adb.pushdown.double-arithmetics")
    @ConfigDescription("Whether to pushdown arithmetical operations on REAL and DOUBLE data types")
    public AdbPushdownConfig setPushdownDoubleArithmetics(boolean pushdownDoubleArithmetics)
    {
        this.pushdownDoubleArithmetics = pushdownDoubleArithmetics;
        return this;
    }

    public boolean isPushdownDatetimeArithmetics()
    {
        return pushdownDatetimeArithmetics;
    }

    @Config("adb.pushdown.datetime-arithmetics")
    @ConfigDescription("Whether to pushdown arithmetical operations on date/time data types")
    public AdbPushdownConfig setPushdownDatetimeArithmetics(boolean pushdownDatetimeArithmetics)
    {
        this.pushdownDatetimeArithmetics = pushdownDatetimeArithmetics;
        return this;
    }

    /**
     * This switch is separate from datetime arithmetic, so comparisons can stay pushed down even
     * with datetime arithmetic turned off.
     */
    public boolean isPushdownDatetimeComparison()
    {
        return pushdownDatetimeComparison;
    }

    @Config("adb.pushdown.datetime-comparison")
    @ConfigDescription("Whether to pushdown comparison operations on date/time data types")
    public AdbPushdownConfig setPushdownDatetimeComparison(boolean pushdownDatetimeComparison)
    {
        this.pushdownDatetimeComparison = pushdownDatetimeComparison;
        return this;
    }

    /**
     * Each function switch is independent; turning off CAST does not affect DATE_PART, LIKE,
     * SUBSTRING, UPPER or LOWER.
     */
    public boolean isPushdownFunctionCast()
    {
        return pushdownFunctionCast;
    }

    @Config("adb.pushdown.function.cast")
    @ConfigDescription("Whether to pushdown CAST function")
    public AdbPushdownConfig setPushdownFunctionCast(boolean pushdownFunctionCast)
    {
        this.pushdownFunctionCast = pushdownFunctionCast;
        return this;
    }

    public boolean isPushdownFunctionDatePart()
    {
        return pushdownFunctionDatePart;
    }

    @Config("adb.pushdown.function.date-part")
    @ConfigDescription("Whether to pushdown DATE_PART functions")
    public AdbPushdownConfig setPushdownFunctionDatePart(boolean pushdownFunctionDatePart)
    {
        this.pushdownFunctionDatePart = pushdownFunctionDatePart;
        return this;
    }

    public boolean isPushdownFunctionLike()
    {
        return pushdownFunctionLike;
    }

    @Config("adb.pushdown.function.like")
    @ConfigDescription("Whether to pushdown LIKE function")
    public AdbPushdownConfig setPushdownFunctionLike(boolean pushdownFunctionLike)
    {
        this.pushdownFunctionLike = pushdownFunctionLike;
        return this;
    }

    public boolean isPushdownFunctionSubstring()
    {
        return pushdownFunctionSubstring;
    }

    @Config("adb.pushdown.function.substring")
    @ConfigDescription("Whether to pushdown SUBSTRING function")
    public AdbPushdownConfig setPushdownFunctionSubstring(boolean pushdownFunctionSubstring)
    {
        this.pushdownFunctionSubstring = pushdownFunctionSubstring;
        return this;
    }

    public boolean isPushdownFunctionUpper()
    {
        return pushdownFunctionUpper;
    }

    @Config("adb.pushdown.function.upper")
    @ConfigDescription("Whether to pushdown UPPER function")
    public AdbPushdownConfig setPushdownFunctionUpper(boolean pushdownFunctionUpper)
    {
        this.pushdownFunctionUpper = pushdownFunctionUpper;
        return this;
    }

    /**
     * This is the last of the twelve switches; a new switch needs a field and a getter/setter pair
     * here, plus a matching entry in AdbPushdownSessionProperties.
     */
    public boolean isPushdownFunctionLower()
    {
        return pushdownFunctionLower;
    }

    @Config("adb.pushdown.function.lower")
    @ConfigDescription("Whether to pushdown LOWER function")
    public AdbPushdownConfig setPushdownFunctionLower(boolean pushdownFunctionLower)
    {
        this.pushdownFunctionLower = pushdownFunctionLower;
        return this;
    }
}
