/*
 * Writes one tab-separated audit record per completed query to a rotating file through a dedicated
 * java.util.logging logger. The constructor attaches a size-limited FileHandler built from the
 * configured path, size and file count. queryCompleted then builds each record from the end time,
 * user, tables, query id, status, escaped query text, output rows and client info. getUser prefers
 * a catalog-scoped session property over the Trino user name.
 */
package io.trino.plugin.aerospike.audit;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.spi.eventlistener.EventListener;
import io.trino.spi.eventlistener.QueryCompletedEvent;
import io.trino.spi.eventlistener.QueryContext;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class AuditLogEventListener implements EventListener {
    private static final Logger log = Logger.get(AuditLogEventListener.class);
    private static final char delimiter = '\t';

    private final AuditLogEventListenerConfig config;
    private final java.util.logging.Logger auditLogger;

    @Inject
    public AuditLogEventListener(AuditLogEventListenerConfig config) {
        this.config = Objects.requireNonNull(config, "audit log event listener config is null");
        // Loggers are looked up by name, so all listener instances share this logger and every
        // handler added to it.
        this.auditLogger = java.util.logging.Logger.getLogger("aerospike-audit-log");
        try {
            // The final true opens the file in append mode, so a restart adds to the existing
            // file; it rotates at the size limit and keeps at most the configured number of files.
            FileHandler handler =
                    new FileHandler(config.getAuditLogPath(),
                            config.getLogMaxSize(),
                            config.getLogMaxHistory(),
                            true);
            handler.setFormatter(new TextFormatter());
            auditLogger.addHandler(handler);
            // Without this, records would also reach the parent loggers' handlers.
            auditLogger.setUseParentHandlers(false);
        } catch (IOException | SecurityException e) {
            // The failure is logged and not rethrown, so the listener still starts; the handler
            // and setUseParentHandlers steps are then skipped, and records go only to the parent
            // handlers.
            log.error(e, "Error on setting up the audit log");
        }
    }

    @Override
    public void queryCompleted(QueryCompletedEvent queryCompletedEvent) {
        // The supplier runs only when INFO is enabled for this logger, so the record string is not
        // built otherwise.
        auditLogger.log(Level.INFO, () -> {
            StringBuilder sb = new StringBuilder();
            sb.append(queryCompletedEvent.getEndTime().toString()).append(delimiter);
            sb.append(getUser(queryCompletedEvent.getContext())).append(delimiter);
            // Tables are written as schema.table joined by semicolons, e.g. s.a;s.b, and the field
            // is empty when the query touched none.
            sb.append(queryCompletedEvent.getMetadata().getTables().stream()
                            .map(t -> t.getSchema() + "." + t.getTable())
                            .collect(Collectors.joining(";"))
                    ).append(delimiter);
            sb.append(queryCompletedEvent.getMetadata().getQueryId()).append(delimiter);
            sb.append(getQueryStatus(queryCompletedEvent.getFailureInfo().isPresent())).append(delimiter);
            // Backslashes, tabs and line breaks in the query are escaped, so each record stays one
            // line of tab-separated fields.
            sb.append(queryCompletedEvent.getMetadata().getQuery()
                    .replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r")).append(delimiter);
            sb.append(queryCompletedEvent.getStatistics().getOutputRows()).append(delimiter);
            // Client info is the last field and has no trailing tab; absent info leaves an empty
            // field.
            sb.append(queryCompletedEvent.getContext().getClientInfo().orElse(""));
            return sb.toString();
        });
    }

    private String getQueryStatus(boolean failed) {
        return failed ? "failure" : "success";
    }

    private String getUser(QueryContext queryContext) {
        // With catalog aerospike the key is aerospike.client_policy_user; with no catalog it
        // becomes .client_policy_user, and without the property the Trino user name is used.
        String userSessionKey = queryContext.getCatalog().orElse("") + ".client_policy_user";
        if (queryContext.getSessionProperties().containsKey(userSessionKey)) {
            return queryContext.getSessionProperties().get(userSessionKey);
        } else {
            return queryContext.getUser();
        }
    }
}
