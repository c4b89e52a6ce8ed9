package io.trino.plugin.adb.connector.cursor.context;

import io.trino.plugin.adb.connector.cursor.model.GpCursorSegmentEndpoint;
import io.trino.plugin.adb.connector.cursor.model.TableColumnDataTypeInfo;
import io.trino.plugin.jdbc.ColumnMapping;

import java.util.List;

/**
 * Metadata for retrieving cursor data.
 *
 * @param cursorName the name of the cursor
 * @param database the database name
 * @param segmentEndpoints list of segment endpoints
 * @param columnMappings list of column mappings
 * @param tableDataTypes list of table column data types
 */
public record GpCursorRetrieveMetadata(
        String cursorName,
        String database,
        List<GpCursorSegmentEndpoint> segmentEndpoints,
        List<ColumnMapping> columnMappings,
        List<TableColumnDataTypeInfo> tableDataTypes) {}
