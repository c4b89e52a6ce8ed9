/*
 * Wraps one external table name as a single-field immutable record.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

public record ContextId(String externalTable) {
}
