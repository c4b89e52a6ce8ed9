/*
 * Carries the target table and its column handles for a CREATE TABLE AS write. Jackson can
 * round-trip it through its `@JsonCreator` constructor and `@JsonProperty` getters. The page sink
 * provider reads both values from it to build a page sink.
 */
package io.trino.plugin.aerospike;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.trino.spi.connector.ConnectorOutputTableHandle;
import io.trino.spi.connector.SchemaTableName;

import java.util.List;

import static java.util.Objects.requireNonNull;

public class AerospikeOutputTableHandle implements ConnectorOutputTableHandle {

    private final SchemaTableName schemaTableName;
    private final List<AerospikeColumnHandle> columns;

    /**
     * Rejects a null table name or column list. The columns are copied into an immutable list, so
     * later changes to the caller's list do not affect the handle, and null elements are refused.
     */
    @JsonCreator
    public AerospikeOutputTableHandle(
            @JsonProperty("schemaTableName") SchemaTableName schemaTableName,
            @JsonProperty("columns") List<AerospikeColumnHandle> columns) {
        this.schemaTableName = requireNonNull(schemaTableName, "schemaTableName is null");
        this.columns = ImmutableList.copyOf(requireNonNull(columns, "columns is null"));
    }

    @JsonProperty
    public SchemaTableName getSchemaTableName() {
        return schemaTableName;
    }

    @JsonProperty
    public List<AerospikeColumnHandle> getColumns() {
        return columns;
    }
}
