/*
 * Names the target set of an INSERT and the columns written. beginInsert builds it from the
 * engine's column list, and the page sink reads it back after the JSON properties carry it to the
 * workers.
 */
package io.trino.plugin.aerospike;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.trino.spi.connector.ConnectorInsertTableHandle;
import io.trino.spi.connector.SchemaTableName;

import java.util.List;

import static java.util.Objects.requireNonNull;

/**
 * The set an INSERT writes to, with the columns in the order of the pages' channels.
 */
public class AerospikeInsertTableHandle
        implements ConnectorInsertTableHandle
{
    private final SchemaTableName schemaTableName;
    private final List<AerospikeColumnHandle> columns;

    @JsonCreator
    public AerospikeInsertTableHandle(
            @JsonProperty("schemaTableName") SchemaTableName schemaTableName,
            @JsonProperty("columns") List<AerospikeColumnHandle> columns)
    {
        this.schemaTableName = requireNonNull(schemaTableName, "schemaTableName is null");
        // An immutable copy, so later changes to the caller's list do not reach the handle. A null
        // element makes the copy throw.
        this.columns = ImmutableList.copyOf(requireNonNull(columns, "columns is null"));
    }

    @JsonProperty
    public SchemaTableName getSchemaTableName()
    {
        return schemaTableName;
    }

    @JsonProperty
    public List<AerospikeColumnHandle> getColumns()
    {
        return columns;
    }
}
