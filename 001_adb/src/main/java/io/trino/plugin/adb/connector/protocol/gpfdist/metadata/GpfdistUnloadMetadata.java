/*
 * Extends GpfdistMetadata with what an unload from a source table needs: the filtered source table
 * handle, the split being read and the projected column handles. Values are stored as passed.
 * Because equals and hashCode are inherited, these three fields do not take part in equality.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.connector.ColumnHandle;

import java.util.List;

public class GpfdistUnloadMetadata extends GpfdistMetadata {
    private final JdbcTableHandle sourceTableHandle;
    /**
     * Kept alongside the base class's quoted column names, which the factory derives from these
     * same handles in the same order.
     */
    private final List<? extends ColumnHandle> columnHandles;
    private final JdbcSplit split;

    public GpfdistUnloadMetadata(JdbcTableHandle sourceTableHandle, String externalTable, List<String> columnNames,
                                 List<ColumnDataType> dataTypes, List<? extends ColumnHandle> columnHandles, JdbcSplit split,
                                 ExternalTableFormatConfig externalTableFormatConfig, String gpfdistLocation) {
        super(externalTable, columnNames, dataTypes, externalTableFormatConfig, gpfdistLocation);
        this.sourceTableHandle = sourceTableHandle;
        this.columnHandles = columnHandles;
        this.split = split;
    }

    public JdbcTableHandle getSourceTableHandle() {
        return sourceTableHandle;
    }

    public JdbcSplit getSplit() {
        return split;
    }

    public List<? extends ColumnHandle> getColumnHandles() {
        return columnHandles;
    }
}
