/*
 * Carries one column's name and Trino type between metadata, splits and record reading. The JSON
 * properties let the engine serialize it to workers and back.
 */
package io.trino.plugin.aerospike;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ColumnMetadata;
import io.trino.spi.type.Type;

import java.util.Objects;

import static com.google.common.base.MoreObjects.toStringHelper;
import static java.util.Objects.requireNonNull;

/**
 * A column: a bin, or the key or digest pseudo-column. The name is the exact bin name, in its
 * own case.
 */
public final class AerospikeColumnHandle
        implements ColumnHandle
{
    private final String name;
    private final Type type;

    @JsonCreator
    public AerospikeColumnHandle(@JsonProperty("name") String name, @JsonProperty("type") Type type)
    {
        this.name = requireNonNull(name, "name is null");
        this.type = requireNonNull(type, "type is null");
    }

    @JsonProperty
    public String getName()
    {
        return name;
    }

    @JsonProperty
    public Type getType()
    {
        return type;
    }

    /**
     * Builds new metadata from the name and type on each call.
     */
    public ColumnMetadata getColumnMetadata()
    {
        return new ColumnMetadata(name, type);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal only when both name and type match, so the same bin under another type counts as
        // another column, for example in the distinct() of applyProjection.
        return obj instanceof AerospikeColumnHandle that && name.equals(that.name) && type.equals(that.type);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, type);
    }

    @Override
    public String toString()
    {
        return toStringHelper(this).add("name", name).add("type", type).toString();
    }
}
