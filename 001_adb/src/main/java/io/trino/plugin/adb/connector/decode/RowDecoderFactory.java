package io.trino.plugin.adb.connector.decode;

import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.spi.connector.ConnectorSession;

import java.util.List;

/**
 * @description Row decoder factory, used to create row decoder
 */
public interface RowDecoderFactory<T> {
    /**
     * Create a row decoder
     *
     * @param session         connector session
     * @param columnDataTypes column data type list
     * @return row decoder
     */
    RowDecoder<T> create(ConnectorSession session, List<ColumnDataType> columnDataTypes);
}
