package io.trino.plugin.aerospike;

import static java.util.Objects.requireNonNull;

/**
 * The catalog name of a connector instance. toString() gives the raw name.
 */
public final class AerospikeConnectorId
{
    private final String id;

    public AerospikeConnectorId(String id)
    {
        this.id = requireNonNull(id, "id is null");
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof AerospikeConnectorId that && id.equals(that.id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
