/*
 * Immutable record holding a delimiter character, a text encoding, a null marker and a data
 * format.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

import io.trino.plugin.adb.connector.encode.DataFormat;

public record ExternalTableFormatConfig(char delimiter, String encoding, String nullValue, DataFormat dataFormat) {
}
