/*
 * Assembles GpfdistUnloadMetadata for reading one split out of a table. It generates a fresh
 * WRITABLE external table name and narrows the table handle with the split's dynamic filter.
 * Quoted column names and data types come from the projected column handles, and a gpfdist
 * location is built for the new name. Any failure is logged and rethrown as a RuntimeException
 * with the cause kept.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.AdbSqlClient;
import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.adb.connector.datatype.IntegerDataType;
import io.trino.plugin.jdbc.ForBaseJdbc;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorSession;

import java.util.ArrayList;
import java.util.List;

public class GpfdistUnloadMetadataFactoryImpl implements GpfdistUnloadMetadataFactory {
    private static final Logger log = Logger.get(GpfdistUnloadMetadataFactoryImpl.class);
    /**
     * Unloads use WRITABLE tables, which GpfdistLocationFactoryImpl maps to the write path.
     */
    private static final ExternalTableType EXTERNAL_TABLE_TYPE = ExternalTableType.WRITABLE;
    private final GpfdistLocationFactory gpfdistLocationFactory;
    private final AdbSqlClient sqlClient;

    @Inject
    public GpfdistUnloadMetadataFactoryImpl(@ForBaseJdbc JdbcClient sqlClient, GpfdistLocationFactory gpfdistLocationFactory) {
        this.gpfdistLocationFactory = gpfdistLocationFactory;
        // Any JdbcClient other than an AdbSqlClient fails here with ClassCastException.
        this.sqlClient = (AdbSqlClient) sqlClient;
    }

    @Override
    public GpfdistUnloadMetadata create(ConnectorSession session, JdbcTableHandle tableHandle, JdbcSplit split,
                                        List<? extends ColumnHandle> columnHandles, ExternalTableFormatConfig externalTableFormatConfig) {
        try {
            List<String> columnNames = new ArrayList<>();
            List<ColumnDataType> dataTypes = new ArrayList<>();
            String externalTableName = ExternalTableUtil.createExternalTableName(EXTERNAL_TABLE_TYPE);
            // The stored handle, not the argument, carries the split's dynamic filter intersected
            // into its constraint.
            JdbcTableHandle jdbcTableHandle = tableHandle.intersectedWithConstraint(split.getDynamicFilter().transformKeys(ColumnHandle.class::cast));
            // Fills the two empty lists in place, so they are created fresh on each call.
            initColumnsMetadata(session, columnHandles, columnNames, dataTypes);
            String gpfdistLocation = gpfdistLocationFactory.create(externalTableName, EXTERNAL_TABLE_TYPE);
            return new GpfdistUnloadMetadata(jdbcTableHandle, externalTableName, columnNames, dataTypes, columnHandles, split,
                    externalTableFormatConfig, gpfdistLocation);
        } catch (Exception e) {
            String errMsg = "Failed to create gpfdistUnloadMetadata: " + e.getMessage();
            log.error(e, errMsg);
            throw new RuntimeException(errMsg, e);
        }
    }

    /**
     * Appends to both output lists, so callers pass empty lists and read them afterwards.
     */
    private void initColumnsMetadata(ConnectorSession session, List<? extends ColumnHandle> columnHandles,
                                     List<String> columnNames, List<ColumnDataType> dataTypes) {
        // Each handle must be a JdbcColumnHandle. Names are added in handle order as a side effect
        // of map, which runs because toList consumes the stream.
        List<JdbcColumnHandle> jdbcColumnHandles = columnHandles.stream()
                .map(columnHandle -> {
                    JdbcColumnHandle jdbcColumnHandle = (JdbcColumnHandle) columnHandle;
                    columnNames.add(sqlClient.quoted(jdbcColumnHandle.getColumnName()));
                    return jdbcColumnHandle;
                }).toList();
        dataTypes.addAll(sqlClient.getColumnDataTypes(session, jdbcColumnHandles));
        // Without any projected columns, fall back to a single integer column
        if (dataTypes.isEmpty()) {
            // With no projected columns, columnNames stays empty while dataTypes holds this one
            // integer entry, so the two lists differ in size.
            dataTypes.add(new IntegerDataType());
        }
    }
}
