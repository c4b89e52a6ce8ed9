package io.trino.plugin.aerospike.schema;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.trino.plugin.aerospike.AerospikeColumnHandle;
import io.trino.spi.connector.SchemaTableName;

import java.util.List;

import static java.util.Objects.requireNonNull;

/**
 * Fixed columns of a set, read from a JSON file such as
 * {"schemaName": "test", "tableName": "people", "columns": [{"name": "__key", "type": "bigint"}, {"name": "tags", "type": "json"}]}.
 * Names keep their case, as namespaces, sets and bins are case-sensitive.
 */
public class SchemaTableDescription
{
    private final String schemaName;
    private final String tableName;
    private final List<AerospikeColumnHandle> columns;

    @JsonCreator
    public SchemaTableDescription(
            @JsonProperty("schemaName") String schemaName,
            @JsonProperty("tableName") String tableName,
            @JsonProperty("columns") List<AerospikeColumnHandle> columns)
    {
        this.schemaName = requireNonNull(schemaName, "schemaName is null");
        this.tableName = requireNonNull(tableName, "tableName is null");
        this.columns = ImmutableList.copyOf(requireNonNull(columns, "columns is null"));
    }

    @JsonProperty
    public String getSchemaName()
    {
        return schemaName;
    }

    @JsonProperty
    public String getTableName()
    {
        return tableName;
    }

    @JsonProperty
    public List<AerospikeColumnHandle> getColumns()
    {
        return columns;
    }

    public SchemaTableName getSchemaTableName()
    {
        return new SchemaTableName(schemaName, tableName);
    }
}
