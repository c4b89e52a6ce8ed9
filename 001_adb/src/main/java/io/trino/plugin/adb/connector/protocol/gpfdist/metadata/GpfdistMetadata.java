/*
 * Base holder for data shared by gpfdist loads and unloads: the external table name, quoted column
 * names, column data types, format config and gpfdist location. The load and unload subclasses add
 * direction-specific fields. Equality is value-based over these five fields only.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

import io.trino.plugin.adb.connector.datatype.ColumnDataType;

import java.util.List;
import java.util.Objects;

public class GpfdistMetadata {
    private final List<String> columnNames;
    private final List<ColumnDataType> dataTypes;
    private final ExternalTableFormatConfig externalTableFormatConfig;
    private final String gpfdistLocation;
    private final String externalTable;

    public GpfdistMetadata(String externalTable, List<String> columnNames, List<ColumnDataType> dataTypes,
                           ExternalTableFormatConfig externalTableFormatConfig, String gpfdistLocation) {
        this.externalTable = externalTable;
        // The lists are stored as passed, so later changes by the caller show through the getters.
        this.columnNames = columnNames;
        this.dataTypes = dataTypes;
        this.externalTableFormatConfig = externalTableFormatConfig;
        this.gpfdistLocation = gpfdistLocation;
    }

    public String getExternalTable() {
        return externalTable;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public List<ColumnDataType> getDataTypes() {
        return dataTypes;
    }

    public ExternalTableFormatConfig getExternalTableFormatConfig() {
        return externalTableFormatConfig;
    }

    public String getGpfdistLocation() {
        return gpfdistLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a base instance never equals a
        // subclass instance, and load metadata never equals unload metadata.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GpfdistMetadata that = (GpfdistMetadata) o;
        // The lists compare element by element, so the same columns in a different order are not
        // equal.
        return Objects.equals(externalTable, that.externalTable) && Objects.equals(columnNames, that.columnNames)
                && Objects.equals(dataTypes, that.dataTypes)
                && Objects.equals(externalTableFormatConfig, that.externalTableFormatConfig)
                && Objects.equals(gpfdistLocation, that.gpfdistLocation);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects always share a hash code.
        return Objects.hash(externalTable, columnNames, dataTypes, externalTableFormatConfig, gpfdistLocation);
    }
}
