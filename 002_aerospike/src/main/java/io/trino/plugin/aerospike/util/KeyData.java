package io.trino.plugin.aerospike.util;

import com.aerospike.client.Key;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import static com.google.common.base.MoreObjects.toStringHelper;
import static java.util.Objects.requireNonNull;

/**
 * One record to look up: a user key (a string or a long) or a digest in hex. The type is kept
 * with the value because the number 1 and the string "1" are different keys.
 */
public final class KeyData
{
    public enum KeyType
    {
        STRING, LONG, DIGEST
    }

    private final KeyType type;
    private final String value;

    @JsonCreator
    public KeyData(@JsonProperty("type") KeyType type, @JsonProperty("value") String value)
    {
        this.type = requireNonNull(type, "type is null");
        this.value = requireNonNull(value, "value is null");
    }

    @JsonProperty
    public KeyType getType()
    {
        return type;
    }

    @JsonProperty
    public String getValue()
    {
        return value;
    }

    public Key toKey(String namespace, String set)
    {
        return switch (type) {
            case STRING -> new Key(namespace, set, value);
            case LONG -> new Key(namespace, set, Long.parseLong(value));
            case DIGEST -> new Key(namespace, Converter.hexToBytes(value), set, null);
        };
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof KeyData that && type == that.type && value.equals(that.value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, value);
    }

    @Override
    public String toString()
    {
        return toStringHelper(this).add("type", type).add("value", value).toString();
    }
}
