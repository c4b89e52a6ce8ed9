/*
 * Holds what a worker needs to read one split: the namespace and set, the columns, a partition
 * range, and a list of keys. It travels as JSON under the @JsonProperty names. Node addresses are
 * kept as strings and parsed into HostAddress only when getAddresses is called. The nested
 * SplitRange and SubPartition values are plain immutable holders. getRetainedSizeInBytes estimates
 * the memory a queued split holds.
 */
package io.trino.plugin.aerospike;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.trino.plugin.aerospike.util.KeyData;
import io.trino.spi.HostAddress;
import io.trino.spi.connector.ConnectorSplit;
import io.trino.spi.connector.SchemaTableName;

import java.util.List;
import java.util.Optional;

import static com.google.common.base.MoreObjects.toStringHelper;
import static io.airlift.slice.SizeOf.estimatedSizeOf;
import static io.airlift.slice.SizeOf.instanceSize;
import static java.util.Objects.requireNonNull;

/**
 * One unit of reading: a range of partitions (possibly one section of a partition), or a list
 * of keys to look up. The addresses are the cluster's nodes; any worker may read the split.
 */
public class AerospikeSplit
        implements ConnectorSplit
{
    /**
     * The shallow size of one split object, the base that getRetainedSizeInBytes adds the contents
     * to.
     */
    private static final int INSTANCE_SIZE = instanceSize(AerospikeSplit.class);

    private final List<String> addresses;
    private final SchemaTableName schemaTableName;
    private final List<AerospikeColumnHandle> columns;
    private final SplitRange splitRange;
    private final List<KeyData> primaryKeys;

    @JsonCreator
    public AerospikeSplit(
            @JsonProperty("addresses") List<String> addresses,
            @JsonProperty("schemaTableName") SchemaTableName schemaTableName,
            @JsonProperty("columns") List<AerospikeColumnHandle> columns,
            @JsonProperty("splitRange") SplitRange splitRange,
            @JsonProperty("primaryKeys") List<KeyData> primaryKeys)
    {
        // Lists are copied into immutable lists, so later changes to the caller's lists do not
        // reach the split. A null list is rejected.
        this.addresses = ImmutableList.copyOf(requireNonNull(addresses, "addresses is null"));
        this.schemaTableName = requireNonNull(schemaTableName, "schemaTableName is null");
        this.columns = ImmutableList.copyOf(requireNonNull(columns, "columns is null"));
        this.splitRange = requireNonNull(splitRange, "splitRange is null");
        this.primaryKeys = ImmutableList.copyOf(requireNonNull(primaryKeys, "primaryKeys is null"));
    }

    /**
     * The JSON name "addresses" is bound to this getter, so the raw strings are serialized rather
     * than the parsed HostAddress values.
     */
    @JsonProperty("addresses")
    public List<String> getNodeAddresses()
    {
        return addresses;
    }

    @Override
    public List<HostAddress> getAddresses()
    {
        // Each string is parsed on every call; "host:3000", for example, gives host "host" and
        // port 3000.
        return addresses.stream().map(HostAddress::fromString).collect(ImmutableList.toImmutableList());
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

    @JsonProperty
    public SplitRange getSplitRange()
    {
        return splitRange;
    }

    @JsonProperty
    public List<KeyData> getPrimaryKeys()
    {
        return primaryKeys;
    }

    @Override
    public long getRetainedSizeInBytes()
    {
        // Adds the string contents to the shallow size: the addresses, the schema and table names,
        // only the names of the columns, and the value of each key.
        return INSTANCE_SIZE
                + estimatedSizeOf(addresses, value -> estimatedSizeOf(value))
                + estimatedSizeOf(schemaTableName.getSchemaName())
                + estimatedSizeOf(schemaTableName.getTableName())
                + estimatedSizeOf(columns, column -> estimatedSizeOf(column.getName()))
                + estimatedSizeOf(primaryKeys, key -> estimatedSizeOf(key.getValue()));
    }

    @Override
    public String toString()
    {
        // Only the number of keys is printed, so a split with many keys still logs one short line.
        return toStringHelper(this)
                .add("schemaTableName", schemaTableName)
                .add("splitRange", splitRange)
                .add("primaryKeys", primaryKeys.size())
                .toString();
    }

    /**
     * Partitions from, from + count - 1; with a sub-partition only the records whose digest
     * modulo total equals section.
     */
    public static final class SplitRange
    {
        /**
         * A range that starts at partition 0 and covers no partitions, with no sub-partition.
         */
        public static final SplitRange EMPTY = new SplitRange(0, 0, Optional.empty());

        private final int from;
        private final int count;
        private final Optional<SubPartition> sub;

        @JsonCreator
        public SplitRange(@JsonProperty("from") int from, @JsonProperty("count") int count, @JsonProperty("sub") Optional<SubPartition> sub)
        {
            // From and count are stored unchecked, so a negative or overlapping range is not
            // caught here.
            this.from = from;
            this.count = count;
            this.sub = requireNonNull(sub, "sub is null");
        }

        @JsonProperty
        public int getFrom()
        {
            return from;
        }

        @JsonProperty
        public int getCount()
        {
            return count;
        }

        @JsonProperty
        public Optional<SubPartition> getSub()
        {
            return sub;
        }

        @Override
        public String toString()
        {
            // Prints a half-open range. From 0 and count 4 with section 1 of total 3 prints "[0,
            // 4) digest % 3 = 1".
            return "[" + from + ", " + (from + count) + ")" + sub.map(value -> " digest % " + value.getTotal() + " = " + value.getSection()).orElse("");
        }
    }

    /**
     * One section out of total equal slices of a partition, picked by the record digest modulo
     * total. Neither value is range-checked.
     */
    public static final class SubPartition
    {
        private final int section;
        private final int total;

        @JsonCreator
        public SubPartition(@JsonProperty("section") int section, @JsonProperty("total") int total)
        {
            this.section = section;
            this.total = total;
        }

        @JsonProperty
        public int getSection()
        {
            return section;
        }

        @JsonProperty
        public int getTotal()
        {
            return total;
        }
    }
}
