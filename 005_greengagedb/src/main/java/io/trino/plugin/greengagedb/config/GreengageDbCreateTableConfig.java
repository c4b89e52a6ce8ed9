/*
 * Holds the defaults for CREATE TABLE, bound from greengagedb.create-table.* properties.
 * Orientation and distribution always have a value, ROW and FIRST_COLUMN unless overridden. Their
 * getters are @NotNull, so a null set through the setters fails validation. Compression type and
 * level have no default and are returned as Optional, so callers can leave them out when unset.
 * Append-only is false by default. Several descriptions refer to append-only tables, but nothing
 * in this class ties orientation or compression to the append-only flag.
 */
package io.trino.plugin.greengagedb.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;

public class GreengageDbCreateTableConfig
{
    private boolean defaultAppendOnly;
    private GreengageDbTableOrientation defaultOrientation = GreengageDbTableOrientation.ROW;
    private String defaultCompressionType;
    private Integer defaultCompressionLevel;
    private GreengageDbDefaultDistribution defaultDistribution = GreengageDbDefaultDistribution.FIRST_COLUMN;

    public boolean isDefaultAppendOnly()
    {
        return defaultAppendOnly;
    }

    @Config("greengagedb.create-table.append-only")
    @ConfigDescription("Default append-only setting for CREATE TABLE")
    public GreengageDbCreateTableConfig setDefaultAppendOnly(boolean defaultAppendOnly)
    {
        this.defaultAppendOnly = defaultAppendOnly;
        return this;
    }

    @NotNull
    public GreengageDbTableOrientation getDefaultOrientation()
    {
        return defaultOrientation;
    }

    @Config("greengagedb.create-table.orientation")
    @ConfigDescription("Default orientation for append-only tables: ROW or COLUMN")
    public GreengageDbCreateTableConfig setDefaultOrientation(GreengageDbTableOrientation defaultOrientation)
    {
        this.defaultOrientation = defaultOrientation;
        return this;
    }

    /**
     * The string's content is not checked: an empty string is returned as a present value, and
     * only null gives Optional.empty().
     */
    public Optional<String> getDefaultCompressionType()
    {
        return Optional.ofNullable(defaultCompressionType);
    }

    @Config("greengagedb.create-table.compression-type")
    @ConfigDescription("Default compression type for append-only tables")
    public GreengageDbCreateTableConfig setDefaultCompressionType(String defaultCompressionType)
    {
        this.defaultCompressionType = defaultCompressionType;
        return this;
    }

    public Optional<@Min(0) Integer> getDefaultCompressionLevel()
    {
        return Optional.ofNullable(defaultCompressionLevel);
    }

    @Config("greengagedb.create-table.compression-level")
    @ConfigDescription("Default compression level for append-only tables")
    public GreengageDbCreateTableConfig setDefaultCompressionLevel(Integer defaultCompressionLevel)
    {
        this.defaultCompressionLevel = defaultCompressionLevel;
        return this;
    }

    @NotNull
    public GreengageDbDefaultDistribution getDefaultDistribution()
    {
        return defaultDistribution;
    }

    @Config("greengagedb.create-table.distribution")
    @ConfigDescription("Default distribution policy for CREATE TABLE: RANDOM, FIRST_COLUMN, NONE")
    public GreengageDbCreateTableConfig setDefaultDistribution(GreengageDbDefaultDistribution defaultDistribution)
    {
        this.defaultDistribution = defaultDistribution;
        return this;
    }
}
