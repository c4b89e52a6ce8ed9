/*
 * Describes one secondary index and gives it two views: a dotted key used to look it up by name,
 * and a row map for the secondary-index table whose keys are the column-name constants.
 */
package io.trino.plugin.aerospike.query;

import com.aerospike.client.query.IndexType;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import static com.google.common.base.MoreObjects.toStringHelper;

/**
 * A secondary index as listed by the cluster. Its key joins namespace, set and index name, which
 * is how the sindex_name session property picks it.
 */
public class AerospikeSecondaryIndex
{
    public static final String NAMESPACE = "namespace";
    public static final String SET = "set_name";
    public static final String BIN = "bin_name";
    public static final String INDEX_NAME = "index_name";
    public static final String INDEX_TYPE = "index_type";
    public static final String BIN_VALUES_RATIO = "bin_values_ratio";

    private final String namespace;
    private final String set;
    private final String binName;
    private final String indexName;
    private final IndexType type;
    private final Integer binValuesRatio;

    public AerospikeSecondaryIndex(String namespace, String set, String binName, String indexName, IndexType type, Integer binValuesRatio)
    {
        this.namespace = namespace;
        this.set = set;
        this.binName = binName;
        this.indexName = indexName;
        this.type = type;
        this.binValuesRatio = binValuesRatio;
    }

    public static String key(String namespace, String set, String indexName)
    {
        // For example, key("test", "people", "by_age") is "test.people.by_age"; a null set is
        // concatenated as the text null.
        return namespace + "." + set + "." + indexName;
    }

    public String toKey()
    {
        return key(namespace, set, indexName);
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getSet()
    {
        return set;
    }

    public String getBinName()
    {
        return binName;
    }

    public String getIndexName()
    {
        return indexName;
    }

    /**
     * Entries per bin value; an index without this statistic sorts last.
     */
    public int getBinValuesRatio()
    {
        return binValuesRatio == null ? Integer.MAX_VALUE : binValuesRatio;
    }

    /**
     * The index as a row of the secondary-index table; the keys are its column names.
     */
    public Map<String, Object> toMap()
    {
        // Guava's builder rejects null values, so the nullable set and ratio are added only when
        // present and are otherwise absent from the row. The type must not be null, since its name
        // is read here.
        ImmutableMap.Builder<String, Object> row = ImmutableMap.<String, Object>builder()
                .put(NAMESPACE, namespace)
                .put(BIN, binName)
                .put(INDEX_NAME, indexName)
                .put(INDEX_TYPE, type.name());
        if (set != null) {
            row.put(SET, set);
        }
        if (binValuesRatio != null) {
            // Widened to Long, so the row holds a long for the ratio rather than an Integer.
            row.put(BIN_VALUES_RATIO, binValuesRatio.longValue());
        }
        return row.buildOrThrow();
    }

    @Override
    public String toString()
    {
        // The debug text shows the dotted key, the bin and the index type, for example with key
        // test.people.by_age.
        return toStringHelper(this).add("key", toKey()).add("bin", binName).add("type", type).toString();
    }
}
