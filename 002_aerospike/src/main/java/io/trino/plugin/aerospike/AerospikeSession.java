/*
 * Serves every cluster operation of a catalog through a client that the factory returns for the
 * caller's AuthDetails. Schema and set names come from info requests. Columns come from scanning
 * at most SAMPLE_RECORDS records of a set, and the result is held in the table cache until
 * invalidateTable drops it. Reads either batch-get a split's primary keys or go to the query
 * processor. Writes put one record at a time under the retry helper. The static jsonType is shared
 * by all instances, so maps and lists read as varchar until setJsonType has run.
 */
package io.trino.plugin.aerospike;

import com.aerospike.client.Bin;
import com.aerospike.client.IAerospikeClient;
import com.aerospike.client.Info;
import com.aerospike.client.Key;
import com.aerospike.client.Record;
import com.aerospike.client.Value;
import com.aerospike.client.cluster.Node;
import com.aerospike.client.policy.ScanPolicy;
import com.aerospike.client.policy.WritePolicy;
import com.aerospike.client.query.KeyRecord;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import io.airlift.log.Logger;
import io.trino.plugin.aerospike.config.AerospikeClientConfig;
import io.trino.plugin.aerospike.query.QueryProcessor;
import io.trino.plugin.aerospike.query.RecordSet;
import io.trino.plugin.aerospike.session.AuthDetails;
import io.trino.plugin.aerospike.util.AerospikeClientFactory;
import io.trino.plugin.aerospike.util.AerospikeRetry;
import io.trino.plugin.aerospike.util.AerospikeTableCache;
import io.trino.plugin.aerospike.util.VersionUtils;
import io.trino.spi.HostAddress;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.SchemaTableName;
import io.trino.spi.type.Type;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import static io.trino.spi.StandardErrorCode.CONSTRAINT_VIOLATION;
import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.BooleanType.BOOLEAN;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.VarbinaryType.VARBINARY;
import static io.trino.spi.type.VarcharType.VARCHAR;
import static java.util.Objects.requireNonNull;

/**
 * All cluster access of a catalog: the namespaces and sets, the columns of a set, key lookups,
 * scans and queries of a split, and writes.
 */
public class AerospikeSession
{
    private static final Logger log = Logger.get(AerospikeSession.class);
    // Records sampled to find the bins of a set and their types.
    private static final int SAMPLE_RECORDS = 1000;

    /**
     * Supplies the record key, digest and secondary-index table names that the methods below
     * compare against.
     */
    public final AerospikeClientConfig config;

    private final String connectorId;
    private final AerospikeClientFactory clientFactory;
    private final AerospikeScanPolicyBuilder scanPolicyBuilder;
    private final AerospikeTableCache tableCache;
    private final AerospikeRetry retry;
    private final QueryProcessor queryProcessor;

    public AerospikeSession(
            String connectorId,
            AerospikeClientFactory clientFactory,
            AerospikeScanPolicyBuilder scanPolicyBuilder,
            AerospikeTableCache tableCache,
            AerospikeClientConfig config,
            AerospikeRetry retry,
            QueryProcessor queryProcessor,
            VersionUtils versionUtils)
    {
        this.connectorId = requireNonNull(connectorId, "connectorId is null");
        this.clientFactory = requireNonNull(clientFactory, "clientFactory is null");
        this.scanPolicyBuilder = requireNonNull(scanPolicyBuilder, "scanPolicyBuilder is null");
        this.tableCache = requireNonNull(tableCache, "tableCache is null");
        this.config = requireNonNull(config, "config is null");
        this.retry = requireNonNull(retry, "retry is null");
        this.queryProcessor = requireNonNull(queryProcessor, "queryProcessor is null");
    }

    // The engine owns the JSON type; the connector factory hands it over before a catalog starts.
    private static volatile Type jsonType = VARCHAR;

    /**
     * The field is static and volatile, so a type set once is seen by every session and every
     * thread calling getBinType. A null type is rejected and the earlier value stays.
     */
    static void setJsonType(Type type)
    {
        jsonType = requireNonNull(type, "type is null");
    }

    /**
     * The Trino type a bin value reads as. Maps and lists read as JSON, other values as text.
     */
    public static Type getBinType(Object binValue)
    {
        // Maps and lists are tested first so that collections are never mistaken for scalars.
        if (binValue instanceof Map || binValue instanceof List) {
            return jsonType;
        }
        // Every integral width widens to BIGINT; for example, an Integer 7 reads as BIGINT.
        if (binValue instanceof Long || binValue instanceof Integer || binValue instanceof Short || binValue instanceof Byte) {
            return BIGINT;
        }
        // A Float widens to DOUBLE.
        if (binValue instanceof Double || binValue instanceof Float) {
            return DOUBLE;
        }
        if (binValue instanceof Boolean) {
            return BOOLEAN;
        }
        if (binValue instanceof byte[]) {
            return VARBINARY;
        }
        // Strings, any other client type and null (which matches no instanceof) read as VARCHAR.
        return VARCHAR;
    }

    /**
     * Drops the key and digest column names, which are no bins.
     */
    public static String[] removeMetaDataColumnsFromBinName(AerospikeClientConfig config, String[] columnNames)
    {
        // Matching is exact and case-sensitive. With key name K and digest name D, [K, a, D]
        // becomes [a]. An input holding only K and D gives an empty array, which getBatch treats
        // as "all bins".
        return Arrays.stream(columnNames)
                .filter(name -> !name.equals(config.getRecordKeyName()) && !name.equals(config.getRecordDigestName()))
                .toArray(String[]::new);
    }

    public List<String> getSchemaNames(AuthDetails authDetails)
    {
        IAerospikeClient client = clientFactory.getClient(authDetails);
        // Only one random node is asked. Its reply is split on ';' with blanks dropped, so "a;b;"
        // gives [a, b].
        return Splitter.on(';').omitEmptyStrings().trimResults()
                .splitToList(Info.request(null, client.getCluster().getRandomNode(), "namespaces"));
    }

    /**
     * The sets of a namespace that any node holds.
     */
    public List<String> getTableNames(AuthDetails authDetails, String schemaName)
    {
        IAerospikeClient client = clientFactory.getClient(authDetails);
        // The set keeps the first-seen order and drops a set name that several nodes report.
        Set<String> sets = new LinkedHashSet<>();
        for (Node node : client.getNodes()) {
            // Each node answers with ';'-separated entries of ':'-separated fields. From the entry
            // "ns=x:set=users:objects=3", only the field "set=users" yields the name "users".
            for (String entry : Splitter.on(';').omitEmptyStrings().trimResults().split(Info.request(null, node, "sets/" + schemaName))) {
                for (String field : Splitter.on(':').trimResults().split(entry)) {
                    if (field.startsWith("set=")) {
                        sets.add(field.substring("set=".length()));
                    }
                }
            }
        }
        return ImmutableList.copyOf(sets);
    }

    /**
     * The columns of a set: the key column, the bins found in a sample of its records, in name
     * order, and the digest column. The key column takes the type of the sampled keys, varchar
     * when no record has a stored key.
     */
    public AerospikeTable getTable(AuthDetails authDetails, String schemaName, String tableName)
    {
        // The loader runs only when the cache has no entry for these auth details, schema and
        // table.
        return tableCache.get(authDetails, schemaName, tableName, () -> {
            ScanPolicy policy = scanPolicyBuilder.getPolicy();
            policy.maxRecords = SAMPLE_RECORDS;
            Map<String, Type> bins = new TreeMap<>();
            // One-element arrays let the scan callback update values that the lambda cannot
            // reassign.
            Type[] keyType = {VARCHAR};
            boolean[] keySeen = {false};
            clientFactory.getClient(authDetails).scanAll(policy, schemaName, tableName, (key, record) -> {
                // The lock keeps the map and the key flags consistent if the scan calls back from
                // several threads.
                synchronized (bins) {
                    // Only the first record that carries a stored user key decides the key type.
                    // Records written without their key have a null userKey and are passed over.
                    if (!keySeen[0] && key.userKey != null && key.userKey.getObject() != null) {
                        keyType[0] = getBinType(key.userKey.getObject());
                        keySeen[0] = true;
                    }
                    if (record.bins != null) {
                        record.bins.forEach((name, value) -> {
                            if (value != null) {
                                // The first non-null value seen fixes a bin's type, and later
                                // values of another type are ignored. A bin that is null in every
                                // sampled record gets no column.
                                bins.putIfAbsent(name, getBinType(value));
                            }
                        });
                    }
                }
            });
            ImmutableList.Builder<AerospikeColumnHandle> columns = ImmutableList.builder();
            // The key column always comes first and the digest column last, with the sorted bins
            // in between.
            columns.add(new AerospikeColumnHandle(config.getRecordKeyName(), keyType[0]));
            bins.forEach((name, type) -> {
                // A bin named like the key or digest column is skipped so the column list holds no
                // duplicate name.
                if (!name.equals(config.getRecordKeyName()) && !name.equals(config.getRecordDigestName())) {
                    columns.add(new AerospikeColumnHandle(name, type));
                }
            });
            columns.add(new AerospikeColumnHandle(config.getRecordDigestName(), VARCHAR));
            List<AerospikeColumnHandle> columnList = columns.build();
            log.debug("Columns of %s.%s in %s: %s", schemaName, tableName, connectorId, columnList);
            return new AerospikeTable(new AerospikeTableHandle(schemaName, tableName, columnList), columnList);
        });
    }

    public void invalidateTable(SchemaTableName tableName)
    {
        // The next getTable for this set scans a new sample.
        tableCache.invalidate(tableName.getSchemaName(), tableName.getTableName());
    }

    /**
     * Looks up the split's keys in one batch. A key without a record gives a KeyRecord with a
     * null record.
     */
    public List<KeyRecord> getBatch(AuthDetails authDetails, AerospikeSplit split, AerospikeTableHandle tableHandle)
    {
        IAerospikeClient client = clientFactory.getClient(authDetails);
        // Each KeyData becomes a client Key in the handle's namespace and set.
        Key[] keys = split.getPrimaryKeys().stream()
                .map(key -> key.toKey(tableHandle.getSchemaName(), tableHandle.getTableName()))
                .toArray(Key[]::new);
        String[] binNames = removeMetaDataColumnsFromBinName(config, split.getColumns().stream()
                .map(AerospikeColumnHandle::getName)
                .toArray(String[]::new));
        // The whole batch is re-run on retry. With no bin names left, the bin-less get fetches
        // every bin of each record.
        Record[] records = retry.withRetries(() -> binNames.length == 0 ? client.get(null, keys) : client.get(null, keys, binNames));
        ImmutableList.Builder<KeyRecord> result = ImmutableList.builder();
        // The records array is read by index, in the same order as the keys.
        for (int i = 0; i < keys.length; i++) {
            result.add(new KeyRecord(keys[i], records[i]));
        }
        return result.build();
    }

    /**
     * Reads a split by scan or secondary-index query, or lists the namespace's indexes when the
     * table is the secondary-index table.
     */
    public RecordSet query(AuthDetails authDetails, String sindexName, AerospikeSplit split, AerospikeTableHandle tableHandle)
    {
        // The comparison is exact. For the index table, sindexName and split are not used.
        if (tableHandle.getTableName().equals(config.getSecondaryIndexTableName())) {
            return queryProcessor.index(authDetails, tableHandle.getSchemaName());
        }
        return queryProcessor.query(authDetails, sindexName, split, tableHandle, tableHandle.getSchemaName(), tableHandle.getTableName());
    }

    /**
     * Writes each record, its key sent along so that scans return it. An existing record keeps
     * the bins not written; a NULL bin value removes the bin.
     */
    public CompletableFuture<Integer> put(AuthDetails authDetails, SchemaTableName tableName, Map<Value, List<Bin>> records)
    {
        IAerospikeClient client = clientFactory.getClient(authDetails);
        // A fresh policy is built per call, so setting sendKey affects no other write.
        WritePolicy policy = new WritePolicy();
        policy.sendKey = true;
        int written = 0;
        for (Map.Entry<Value, List<Bin>> record : records.entrySet()) {
            // Both Java null and the client's Value.NULL are rejected. Records already put earlier
            // in the loop stay written.
            if (record.getKey() == null || record.getKey() == Value.NULL) {
                throw new TrinoException(CONSTRAINT_VIOLATION, "Every row needs a record key in column " + config.getRecordKeyName());
            }
            Key key = new Key(tableName.getSchemaName(), tableName.getTableName(), record.getKey());
            Bin[] bins = record.getValue().toArray(new Bin[0]);
            // Each record is retried on its own. A failure that survives the retries propagates,
            // and the count is not returned.
            retry.withRetries(() -> {
                client.put(policy, key, bins);
                return null;
            });
            written++;
        }
        // The writes are already finished here, so the future is completed with the number of
        // records put.
        return CompletableFuture.completedFuture(written);
    }

    public Collection<HostAddress> getHosts(AuthDetails authDetails)
    {
        // Each node gives one HostAddress built from its host name and port.
        return Arrays.stream(clientFactory.getClient(authDetails).getNodes())
                .map(Node::getHost)
                .map(host -> HostAddress.fromParts(host.name, host.port))
                .collect(ImmutableList.toImmutableList());
    }
}
