/*
 * Holds the gpfdist read-path settings, bound from greengagedb.gpfdist.* properties. By default
 * the path is enabled, temporary external tables use schema public, and health logging is off. The
 * statement timeout defaults to 0s and the transfer timeout to one hour. The timeouts are Airlift
 * Duration values, so properties take forms such as 30s or 10m. The @MinDuration checks on the
 * getters run after binding, and a value below a bound stops startup.
 */
package io.trino.plugin.greengagedb.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.units.Duration;
import io.airlift.units.MinDuration;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class GreengageDbGpfdistConfig
{
    private boolean enabled = true;
    private String externalTableSchema = "public";
    private Duration statementTimeout = new Duration(0, TimeUnit.SECONDS);
    private Duration transferTimeout = new Duration(3600, TimeUnit.SECONDS);
    private boolean logHealth;

    public boolean isEnabled()
    {
        return enabled;
    }

    @Config("greengagedb.gpfdist.enabled")
    @ConfigDescription("Enable gpfdist-based read path")
    public GreengageDbGpfdistConfig setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    @NotNull
    public Optional<String> getExternalTableSchema()
    {
        // Null, empty and whitespace-only input all collapse to Optional.empty(). For example,
        // setting the property to two spaces clears the public default instead of naming a schema.
        if (externalTableSchema == null || externalTableSchema.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(externalTableSchema);
    }

    @Config("greengagedb.gpfdist.external-table-schema")
    @ConfigDescription("Schema used for temporary writable external tables")
    public GreengageDbGpfdistConfig setExternalTableSchema(String externalTableSchema)
    {
        this.externalTableSchema = externalTableSchema;
        return this;
    }

    /**
     * Zero is allowed, and the 0s default is the value the description treats as no timeout.
     */
    @NotNull
    @MinDuration("0s")
    public Duration getStatementTimeout()
    {
        return statementTimeout;
    }

    @Config("greengagedb.gpfdist.statement-timeout")
    @ConfigDescription("Timeout for gpfdist SQL statements on read/write paths (0 disables timeout)")
    public GreengageDbGpfdistConfig setStatementTimeout(Duration statementTimeout)
    {
        this.statementTimeout = statementTimeout;
        return this;
    }

    /**
     * Lower bound of 300s. A value such as 299s fails validation, and so does the 0s accepted for
     * the statement timeout, so this timeout cannot be turned off.
     */
    @NotNull
    @MinDuration("300s")
    public Duration getTransferTimeout()
    {
        return transferTimeout;
    }

    @Config("greengagedb.gpfdist.transfer-timeout")
    @ConfigDescription("Timeout for gpfdist read transfer completion")
    public GreengageDbGpfdistConfig setTransferTimeout(Duration transferTimeout)
    {
        this.transferTimeout = transferTimeout;
        return this;
    }

    public boolean isLogHealth()
    {
        return logHealth;
    }

    @Config("greengagedb.gpfdist.log-health")
    @ConfigDescription("Whether to log health information about gpfdist endpoint.")
    public GreengageDbGpfdistConfig setLogHealth(boolean logHealth)
    {
        this.logHealth = logHealth;
        return this;
    }
}
