/*
 * Contract for producing an ExternalTableFormatConfig without caller-supplied inputs.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

public interface ExternalTableFormatConfigFactory {
    ExternalTableFormatConfig create();
}
