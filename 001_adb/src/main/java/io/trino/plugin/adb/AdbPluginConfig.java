/*
 * Holds the catalog-level settings of the ADB connector. Airlift binds each setting from a catalog
 * property through its @Config setter and checks it against the bean-validation annotations on the
 * matching getter when the configuration is built. Setters return this so calls can be chained.
 * AdbClientModule reads this object while wiring, and its transfer protocol and parallel-cursor
 * flag decide which data-transfer modules are installed.
 */
package io.trino.plugin.adb;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.configuration.LegacyConfig;
import io.airlift.units.DataSize;
import io.airlift.units.Duration;
import io.airlift.units.MinDataSize;
import io.trino.plugin.adb.connector.protocol.TransferDataProtocol;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

public class AdbPluginConfig
{
    /**
     * A single double-quote character, the SQL standard quote for delimited identifiers.
     */
    public static final String IDENTIFIER_QUOTE = "\"";

    /**
     * Final and without a setter, so every instance reports GPFDIST.
     */
    private final TransferDataProtocol dataProtocol = TransferDataProtocol.GPFDIST;

    private ArrayMapping arrayMapping = ArrayMapping.DISABLED;
    private int maxScanParallelism = 1;
    private boolean includeSystemTables;

    /**
     * Boxed so it stays null until adb.fetch-size is set.
     */
    private Integer fetchSize;

    private DataSize writeBufferSize = DataSize.of(64, DataSize.Unit.MEGABYTE);
    private DataSize readBufferSize = DataSize.of(64, DataSize.Unit.MEGABYTE);

    /**
     * Left null unless configured, so readers of the getter must handle the absent case.
     */
    private Duration gpfdistRetryTimeout;

    private boolean enableStringPushdownWithCollate;

    private boolean gpParallelCursorEnabled;

    private int gpParallelCursorRetrieveBatchSize = 1 * 1000;

    public TransferDataProtocol getDataProtocol()
    {
        return dataProtocol;
    }

    public boolean getGpParallelCursorEnabled()
    {
        return gpParallelCursorEnabled;
    }

    /**
     * AdbClientModule installs GpCursorModule only when this is true and the protocol is GPFDIST.
     */
    @Config("adb.connector.gp-parallel-cursor.enabled")
    public AdbPluginConfig setGpParallelCursorEnabled(boolean gpParallelCursorEnabled)
    {
        this.gpParallelCursorEnabled = gpParallelCursorEnabled;
        return this;
    }

    /**
     * A configured value below 1000, for example 500, fails validation when the configuration is
     * bound.
     */
    @Min(1000)
    public int getGpParallelCursorRetrieveBatchSize()
    {
        return gpParallelCursorRetrieveBatchSize;
    }

    @Config("adb.connector.gp-parallel-cursor.retrieve-batch-size")
    @ConfigDescription("Gp parallel cursor retrieve batch size. Default 1000")
    public AdbPluginConfig setGpParallelCursorRetrieveBatchSize(int gpParallelCursorRetrieveBatchSize)
    {
        this.gpParallelCursorRetrieveBatchSize = gpParallelCursorRetrieveBatchSize;
        return this;
    }

    public Integer getFetchSize()
    {
        return fetchSize;
    }

    @Config("adb.fetch-size")
    public AdbPluginConfig setFetchSize(Integer fetchSize)
    {
        this.fetchSize = fetchSize;
        return this;
    }

    /**
     * Modes for array columns; the arrayMapping field starts at DISABLED.
     */
    public enum ArrayMapping
    {
        DISABLED,
        AS_ARRAY,
    }

    @NotNull
    public ArrayMapping getArrayMapping()
    {
        return arrayMapping;
    }

    @Config("adb.array-mapping")
    public AdbPluginConfig setArrayMapping(ArrayMapping arrayMapping)
    {
        this.arrayMapping = arrayMapping;
        return this;
    }

    public boolean isEnableStringPushdownWithCollate()
    {
        return enableStringPushdownWithCollate;
    }

    @Config("adb.enable-string-pushdown-with-collate")
    @LegacyConfig("adb.experimental.enable-string-pushdown-with-collate")
    public AdbPluginConfig setEnableStringPushdownWithCollate(boolean enableStringPushdownWithCollate)
    {
        this.enableStringPushdownWithCollate = enableStringPushdownWithCollate;
        return this;
    }

    public boolean isIncludeSystemTables()
    {
        return includeSystemTables;
    }

    @Config("adb.include-system-tables")
    public AdbPluginConfig setIncludeSystemTables(boolean includeSystemTables)
    {
        this.includeSystemTables = includeSystemTables;
        return this;
    }

    /**
     * A value of zero or below fails validation; the field defaults to 1.
     */
    @Min(1)
    public int getMaxScanParallelism()
    {
        return maxScanParallelism;
    }

    @Config("adb.max-scan-parallelism")
    @ConfigDescription("Maximum degree of parallelism when scanning tables. Defaults to 1.")
    public AdbPluginConfig setMaxScanParallelism(int maxScanParallelism)
    {
        this.maxScanParallelism = maxScanParallelism;
        return this;
    }

    /**
     * Both buffer sizes must be non-null and at least 1kB; each defaults to 64MB.
     */
    @MinDataSize("1kB")
    @NotNull
    public DataSize getWriteBufferSize()
    {
        return writeBufferSize;
    }

    @Config("adb.connector.write-buffer-size")
    @ConfigDescription("Maximum amount of memory that could be allocated per sink when executing write queries. Defaults to 64MB")
    public AdbPluginConfig setWriteBufferSize(DataSize writeBufferSize)
    {
        this.writeBufferSize = writeBufferSize;
        return this;
    }

    @MinDataSize("1kB")
    @NotNull
    public DataSize getReadBufferSize()
    {
        return readBufferSize;
    }

    @Config("adb.connector.read-buffer-size")
    @ConfigDescription("Maximum amount of memory that could be allocated per record cursor when executing read queries. Defaults to 64MB")
    public AdbPluginConfig setReadBufferSize(DataSize readBufferSize)
    {
        this.readBufferSize = readBufferSize;
        return this;
    }

    public Duration getGpfdistRetryTimeout()
    {
        return gpfdistRetryTimeout;
    }

    @Config("adb.connector.gpfdist.retry-timeout")
    @ConfigDescription("Value of adb gpfdist_retry_timeout property. Defaults to null (use adb defaults)")
    public AdbPluginConfig setGpfdistRetryTimeout(Duration gpfdistRetryTimeout)
    {
        this.gpfdistRetryTimeout = gpfdistRetryTimeout;
        return this;
    }
}
