/*
 * Holds the audit log file settings bound from the audit-log properties, with their defaults and
 * validation limits. Setters return this so they can be chained.
 */
package io.trino.plugin.aerospike.audit;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

public class AuditLogEventListenerConfig {

    private String auditLogPath = "etc/log/security.log";
    /**
     * 128 * 1024 * 1024 is 134,217,728 bytes, 128 MiB per file, well inside the int range.
     */
    private int logMaxSize = 128*1024*1024;
    /**
     * Number of rotated files kept; the listener passes it as the FileHandler file count.
     */
    private int logMaxHistory = 24;

    @NotNull
    public String getAuditLogPath() {
        return auditLogPath;
    }

    @ConfigDescription("Path of the security audit log file.")
    @Config("audit-log.path")
    public AuditLogEventListenerConfig setAuditLogPath(String auditLogPath) {
        this.auditLogPath = auditLogPath;
        return this;
    }

    /**
     * Values below 1024 bytes fail validation of the bound configuration.
     */
    @Min(value = 1024, message = "Maximum log file size must be at least 1KB.")
    public int getLogMaxSize() {
        return logMaxSize;
    }

    @ConfigDescription("Maximum size of a single security audit log file.")
    @Config("audit-log.max-size")
    public AuditLogEventListenerConfig setLogMaxSize(int logMaxSize) {
        this.logMaxSize = logMaxSize;
        return this;
    }

    /**
     * At least one file must be kept, since this value is the rotation file count.
     */
    @Min(value = 1, message = "Maximum number of log files must be at least one.")
    public int getLogMaxHistory() {
        return logMaxHistory;
    }

    @ConfigDescription("Maximum number of security audit log files.")
    @Config("audit-log.max-history")
    public AuditLogEventListenerConfig setLogMaxHistory(int logMaxHistory) {
        this.logMaxHistory = logMaxHistory;
        return this;
    }
}
