package io.trino.plugin.adb.connector.decode;

import io.trino.plugin.adb.connector.encode.DataFormat;
import io.trino.plugin.adb.connector.protocol.gpfdist.ConnectorRow;

/**
 * The row decoder interface
 *
 * @param <T> element type of the decoded row
 */
public interface RowDecoder<T> {
    /**
     * Decode a row into a connector row
     *
     * @param row row values
     * @return connector row
     */
    ConnectorRow decode(T[] row);

    /**
     * Data format used by decoder
     */
    DataFormat getFormat();
}
