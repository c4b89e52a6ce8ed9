/*
 * Identifies one set of a namespace and carries what has been pushed into its scan. Each with
 * method returns a new handle with one field replaced and the others carried over, so a handle
 * never changes once built. The three-argument constructor gives a handle with no projection, an
 * all-rows constraint and no limit. Equality and the hash cover all six fields, so two handles
 * that differ only in pushed-down state are distinct.
 */
package io.trino.plugin.aerospike;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.SchemaTableName;
import io.trino.spi.predicate.TupleDomain;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import static com.google.common.base.MoreObjects.toStringHelper;
import static java.util.Objects.requireNonNull;

/**
 * A set of a namespace, named in the cluster's own case, with its columns and what Trino pushed
 * into the scan: the filter, the columns read, and a limit per split.
 */
public final class AerospikeTableHandle
        implements ConnectorTableHandle
{
    private final String schemaName;
    private final String tableName;
    private final List<AerospikeColumnHandle> columns;
    /**
     * Empty means no projection has been pushed; a present list names the columns to read.
     */
    private final Optional<List<AerospikeColumnHandle>> projectedColumns;
    /**
     * TupleDomain.all() means no filter has been pushed.
     */
    private final TupleDomain<ColumnHandle> constraint;
    private final OptionalLong limit;

    public AerospikeTableHandle(String schemaName, String tableName, List<AerospikeColumnHandle> columns)
    {
        this(schemaName, tableName, columns, Optional.empty(), TupleDomain.all(), OptionalLong.empty());
    }

    @JsonCreator
    public AerospikeTableHandle(
            @JsonProperty("schemaName") String schemaName,
            @JsonProperty("tableName") String tableName,
            @JsonProperty("columns") List<AerospikeColumnHandle> columns,
            @JsonProperty("projectedColumns") Optional<List<AerospikeColumnHandle>> projectedColumns,
            @JsonProperty("constraint") TupleDomain<ColumnHandle> constraint,
            @JsonProperty("limit") OptionalLong limit)
    {
        this.schemaName = requireNonNull(schemaName, "schemaName is null");
        this.tableName = requireNonNull(tableName, "tableName is null");
        this.columns = ImmutableList.copyOf(requireNonNull(columns, "columns is null"));
        // A present projection is copied into an immutable list. An absent one stays empty.
        this.projectedColumns = requireNonNull(projectedColumns, "projectedColumns is null").map(ImmutableList::copyOf);
        this.constraint = requireNonNull(constraint, "constraint is null");
        this.limit = requireNonNull(limit, "limit is null");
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

    /**
     * A new SchemaTableName is built from the two names on each call.
     */
    public SchemaTableName getSchemaTableName()
    {
        return new SchemaTableName(schemaName, tableName);
    }

    @JsonProperty
    public List<AerospikeColumnHandle> getColumns()
    {
        return columns;
    }

    @JsonProperty
    public Optional<List<AerospikeColumnHandle>> getProjectedColumns()
    {
        return projectedColumns;
    }

    @JsonProperty
    public TupleDomain<ColumnHandle> getConstraint()
    {
        return constraint;
    }

    @JsonProperty
    public OptionalLong getLimit()
    {
        return limit;
    }

    public AerospikeTableHandle withConstraint(TupleDomain<ColumnHandle> constraint)
    {
        return new AerospikeTableHandle(schemaName, tableName, columns, projectedColumns, constraint, limit);
    }

    public AerospikeTableHandle withProjectedColumns(List<AerospikeColumnHandle> projectedColumns)
    {
        // The given list replaces any earlier projection and is copied by the constructor.
        return new AerospikeTableHandle(schemaName, tableName, columns, Optional.of(projectedColumns), constraint, limit);
    }

    public AerospikeTableHandle withLimit(long limit)
    {
        // Any earlier limit is replaced, not combined with the new one.
        return new AerospikeTableHandle(schemaName, tableName, columns, projectedColumns, constraint, OptionalLong.of(limit));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        // The class is final, so the pattern match cannot accept a subclass with other fields.
        if (!(obj instanceof AerospikeTableHandle that)) {
            return false;
        }
        return schemaName.equals(that.schemaName)
                && tableName.equals(that.tableName)
                && columns.equals(that.columns)
                && projectedColumns.equals(that.projectedColumns)
                && constraint.equals(that.constraint)
                && limit.equals(that.limit);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(schemaName, tableName, columns, projectedColumns, constraint, limit);
    }

    @Override
    public String toString()
    {
        // Columns and projection are left out, so the output stays short for sets with many bins.
        return toStringHelper(this)
                .add("schemaName", schemaName)
                .add("tableName", tableName)
                .add("constraint", constraint)
                .add("limit", limit)
                .toString();
    }
}
