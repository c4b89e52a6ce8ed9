/*
 * Distinguishes readable from writable external tables; GpfdistLocationFactoryImpl maps them to
 * read and write paths.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

public enum ExternalTableType {
    READABLE,
    WRITABLE
}
