/*
 * Picks, for each split, either a secondary-index query or a partition scan, runs it
 * asynchronously on the Aerospike cluster and returns a RecordSet that a listener fills as records
 * arrive. query turns the table constraint into a predicate, then asks getSecondaryIndex for a
 * usable index; the index map comes from a per-auth cache that is filled at most once under a
 * lock. doQuery and doScan both give the policy a filter expression built from the split's digest
 * section and the predicate. Both restrict the work to the split's partition range and read only
 * non-metadata bins. index serves the cached index list for one namespace as a RecordSet that is
 * already closed.
 */
package io.trino.plugin.aerospike.query;

import com.aerospike.client.IAerospikeClient;
import com.aerospike.client.Info;
import com.aerospike.client.exp.Exp;
import com.aerospike.client.policy.Policy;
import com.aerospike.client.policy.QueryPolicy;
import com.aerospike.client.policy.ScanPolicy;
import com.aerospike.client.query.IndexType;
import com.aerospike.client.query.KeyRecord;
import com.aerospike.client.query.PartitionFilter;
import com.aerospike.client.query.Statement;
import com.google.common.base.Splitter;
import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.aerospike.AerospikeColumnHandle;
import io.trino.plugin.aerospike.AerospikeQueryPolicyBuilder;
import io.trino.plugin.aerospike.AerospikeScanPolicyBuilder;
import io.trino.plugin.aerospike.AerospikeSession;
import io.trino.plugin.aerospike.AerospikeSplit;
import io.trino.plugin.aerospike.AerospikeTableHandle;
import io.trino.plugin.aerospike.config.AerospikeClientConfig;
import io.trino.plugin.aerospike.predicate.PredicateParser;
import io.trino.plugin.aerospike.predicate.QueryPredicate;
import io.trino.plugin.aerospike.session.AuthDetails;
import io.trino.plugin.aerospike.util.AerospikeClientFactory;
import io.trino.plugin.aerospike.util.AerospikeRetry;
import io.trino.plugin.aerospike.util.SecondaryIndexCache;
import io.trino.plugin.aerospike.util.VersionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import jakarta.annotation.Nullable;

public class QueryProcessor
{
    private static final Logger log = Logger.get(QueryProcessor.class);
    private final AerospikeClientFactory clientPool;
    private final AerospikeClientConfig config;
    private final VersionUtils versionUtils;
    private final SecondaryIndexCache indexCache;
    private final AerospikeScanPolicyBuilder scanPolicyBuilder;
    private final AerospikeQueryPolicyBuilder queryPolicyBuilder;
    private final AerospikeRetry retry;
    private final PredicateParser predicateParser;
    private final EventLoopProvider loopProvider;

    /**
     * Guards the index fetch, so threads that miss the cache at the same time do not each send
     * their own "sindex" info request.
     */
    private final Object lock = new Object();

    @Inject
    public QueryProcessor(AerospikeClientFactory clientPool,
            AerospikeClientConfig config,
            VersionUtils versionUtils,
            SecondaryIndexCache indexCache,
            AerospikeScanPolicyBuilder scanPolicyBuilder,
            AerospikeQueryPolicyBuilder queryPolicyBuilder,
            AerospikeRetry retry,
            PredicateParser predicateParser,
            EventLoopProvider loopProvider)
    {
        this.clientPool = Objects.requireNonNull(clientPool, "clientPool is null");
        this.config = Objects.requireNonNull(config, "config is null");
        this.versionUtils = Objects.requireNonNull(versionUtils, "versionUtils is null");
        this.indexCache = Objects.requireNonNull(indexCache, "indexCache is null");
        this.scanPolicyBuilder = Objects.requireNonNull(scanPolicyBuilder, "scanPolicyBuilder is null");
        this.queryPolicyBuilder = Objects.requireNonNull(queryPolicyBuilder, "queryPolicyBuilder is null");
        this.retry = Objects.requireNonNull(retry, "retry is null");
        this.predicateParser = Objects.requireNonNull(predicateParser, "predicateParser is null");
        this.loopProvider = Objects.requireNonNull(loopProvider, "loopProvider is null");
    }

    /**
     * Double-checked caching: the cache is read first without the lock, then read again inside it,
     * so a thread that waited reuses the map another thread has just stored. If parsing fails, the
     * empty map is stored in the cache just like a successful result.
     */
    public Map<String, AerospikeSecondaryIndex> getSecondaryIndexes(final AuthDetails authDetails)
    {
        return indexCache.get(authDetails).orElseGet(() -> {
            synchronized (lock) {
                return indexCache.get(authDetails).orElseGet(() -> {

                    final IAerospikeClient client = clientPool.getClient(authDetails);

                    log.info("Fetching secondary indexes");

                    // The reply is parsed as ';'-separated entries, each made of ':'-separated
                    // key=value pairs. For example
                    // "ns=test:set=users:bin=age:type=numeric:indexname=idx_age" becomes a map
                    // holding those five keys.
                    String indexData = Info.request(null, client.getCluster().getRandomNode(), "sindex");

                    Map<String, AerospikeSecondaryIndex> indexMap = Collections.emptyMap();

                    try {
                        // Any malformed reply throws inside this chain and is caught below,
                        // leaving the empty map. That covers a pair without '=' (get(1) out of
                        // bounds), a repeated key (toMap rejects duplicates), a missing type, and
                        // two indexes with the same toKey. The type is upper-cased so that valueOf
                        // matches the IndexType constant.
                        indexMap = Splitter.on(";").trimResults().omitEmptyStrings().splitToList(indexData).stream().map(index ->
                                        Splitter.on(":").trimResults().splitToList(index).stream()
                                                .map(p -> Splitter.on("=").trimResults().splitToList(p))
                                                .collect(Collectors.toMap(t -> t.get(0), t -> t.get(1))))
                                .filter(this::isSupportedIndexType)
                                .map(i -> new AerospikeSecondaryIndex(i.get("ns"), i.get("set"), i.get("bin"), i.get("indexname"), IndexType.valueOf(i.get("type").toUpperCase(Locale.ENGLISH)),
                                        getIndexBinValuesRatio(client, i.get("ns"), i.get("indexname"))))
                                .collect(Collectors.toMap(AerospikeSecondaryIndex::toKey, Function.identity()));
                    }
                    catch (Exception e) {
                        log.info("Failed to fetch secondary indexes: " + e.getMessage());
                    }
                    indexCache.put(authDetails, indexMap);
                    return indexMap;
                });
            }
        });
    }

    /**
     * Returns the server's entries_per_bval statistic for one index. It returns null when the
     * server version lacks cardinality support, and also on any failure; a missing stat makes
     * Integer.valueOf throw, which the catch handles. The value is stored on the index and used by
     * getPrioritized when ordering candidate indexes.
     */
    private Integer getIndexBinValuesRatio(final IAerospikeClient client, String namespace, String indexName)
    {
        if (versionUtils.isSIndexCardinalitySupported(client)) {
            try {
                String indexStatData = Info.request(
                        null,
                        client.getCluster().getRandomNode(),
                        String.format("sindex-stat:ns=%s;indexname=%s", namespace, indexName)
                );
                Map<String, String> map = Splitter.on(";").trimResults().omitEmptyStrings().splitToList(indexStatData).stream()
                        .map(stat -> Splitter.on("=").trimResults().splitToList(stat))
                        .collect(Collectors.toMap(t -> t.get(0), t -> t.get(1)));
                return Integer.valueOf(map.get("entries_per_bval"));
            }
            catch (Exception e) {
                log.warn(e, "Failed to fetch secondary index %s cardinality", indexName);
            }
        }
        return null;
    }

    private boolean isSupportedIndexType(Map<String, String> indexData)
    {
        final String indexType = indexData.get("type");
        // Only NUMERIC and STRING indexes are kept. An entry without a type fails here, and the
        // caller's catch turns that into an empty index map.
        return indexType.equalsIgnoreCase(IndexType.NUMERIC.toString()) || indexType.equalsIgnoreCase(IndexType.STRING.toString());
    }

    /**
     * Each index in the schema becomes a record with a null key, its toMap() values as bins, and
     * generation and expiration both set to 0. Only the namespace is matched, not the set. The set
     * is closed before it is returned, so a reader ends after these entries instead of waiting.
     */
    public RecordSet index(AuthDetails authDetails, String schemaName)
    {
        Map<String, AerospikeSecondaryIndex> indexes = getSecondaryIndexes(authDetails);
        final RecordSet recordSet = new RecordSet(indexes.size() + 1, config.getEventLoopTimeoutMs());
        for (Map.Entry<String, AerospikeSecondaryIndex> index : indexes.entrySet()) {
            if (index.getValue().getNamespace().equals(schemaName)) {
                recordSet.put(new KeyRecord(null, new com.aerospike.client.Record(index.getValue().toMap(), 0, 0)));
            }
        }
        recordSet.close();
        return recordSet;
    }

    /**
     * A secondary-index query is used only when getSecondaryIndex finds an index. Otherwise the
     * same split is read with a full partition scan, and the predicate still filters records
     * through the policy expression.
     */
    public RecordSet query(AuthDetails authDetails, String sessionIndexName, AerospikeSplit split,
            AerospikeTableHandle tableHandle, String schemaName, String tableName)
    {
        final QueryPredicate predicate = predicateParser.parsePredicates(tableHandle.getConstraint());
        Optional<AerospikeSecondaryIndex> indexOptional = getSecondaryIndex(authDetails, sessionIndexName, predicate, schemaName, tableName);
        final IAerospikeClient client = clientPool.getClient(authDetails);
        return indexOptional.isPresent() ?
                doQuery(client, split, tableHandle, schemaName, tableName, predicate, indexOptional.get()) :
                doScan(client, split, tableHandle, schemaName, tableName, predicate);
    }

    private RecordSet doScan(final IAerospikeClient client, AerospikeSplit split, AerospikeTableHandle tableHandle, String schemaName, String tableName, @Nullable QueryPredicate predicate)
    {
        final ScanPolicy policy = scanPolicyBuilder.getPolicy();

        setPolicyFilter(policy, split, predicate);

        // The pushed-down LIMIT caps the scan through the policy's maxRecords.
        tableHandle.getLimit().ifPresent(l -> {
            log.info("Scan limit: " + l);
            policy.maxRecords = l;
        });

        // The split covers getCount() partitions starting at getFrom(). For example, from 0 with
        // count 1024 reads partitions 0 to 1023.
        PartitionFilter filter = PartitionFilter.range(split.getSplitRange().getFrom(), split.getSplitRange().getCount());

        QueryRecordSequenceListener listener = new QueryRecordSequenceListener(config.getRecordQueueCapacity(), config.getEventLoopTimeoutMs());

        // Metadata columns are removed because they are not stored as bins and cannot be requested
        // from the server.
        String[] binNames = AerospikeSession.removeMetaDataColumnsFromBinName(
                config,
                split
                        .getColumns()
                        .stream()
                        .map(AerospikeColumnHandle::getName)
                        .collect(Collectors.toList())
                        .toArray(new String[0])
        );

        log.info("Start scanning partitions: " + split.getSplitRange() + " bins: " + printArray(binNames));

        // The retry wraps only submitting the async scan. Records arrive later on the event loop,
        // so the returned RecordSet is still being filled when this method returns.
        retry.withRetries(() -> {
            client.scanPartitions(loopProvider.getEventLoop(), listener, policy, filter, schemaName, tableName, binNames);
            return null;
        });

        return listener.getRecordSet();
    }

    private <T> String printArray(@Nullable T[] arr)
    {
        return arr == null ? "null" : Arrays.toString(arr);
    }

    private RecordSet doQuery(final IAerospikeClient client, AerospikeSplit split, AerospikeTableHandle tableHandle, String schemaName, String tableName, @Nullable QueryPredicate predicate, AerospikeSecondaryIndex secondaryIndex)
    {
        // The predicate reaches the server in two ways here. The policy gets the full filter
        // expression, and the statement gets a filter on the chosen index's bin.
        final QueryPolicy queryPolicy = queryPolicyBuilder.getPolicy();

        setPolicyFilter(queryPolicy, split, predicate);

        final Statement statement = queryPolicyBuilder.getStatement();

        // On the query path the limit goes on the Statement instead of the policy.
        tableHandle.getLimit().ifPresent(l -> {
            log.info("Query limit: " + l);
            statement.setMaxRecords(l);
        });

        statement.setIndexName(secondaryIndex.getIndexName());
        statement.setNamespace(schemaName);
        statement.setSetName(tableName);

        final String[] binNames = AerospikeSession.removeMetaDataColumnsFromBinName(
                config,
                split
                        .getColumns()
                        .stream()
                        .map(AerospikeColumnHandle::getName)
                        .collect(Collectors.toList())
                        .toArray(new String[0])
        );

        statement.setBinNames(binNames);

        if (Objects.nonNull(predicate)) {
            // If the predicate cannot produce a filter for the index bin, the statement is left
            // without one.
            predicate.toFilter(secondaryIndex.getBinName(), config).ifPresent(statement::setFilter);
        }

        PartitionFilter filter = PartitionFilter.range(split.getSplitRange().getFrom(), split.getSplitRange().getCount());

        QueryRecordSequenceListener listener = new QueryRecordSequenceListener(config.getRecordQueueCapacity(), config.getEventLoopTimeoutMs());

        log.info("Start querying partitions: " + split.getSplitRange() + " (index: " + secondaryIndex.getIndexName() + ", for bin: " + secondaryIndex.getBinName() + ", projected bins: " + printArray(binNames));

        retry.withRetries(() -> {
            client.queryPartitions(loopProvider.getEventLoop(), listener, queryPolicy, statement, filter);
            return null;
        });

        return listener.getRecordSet();
    }

    /**
     * Keeps only records whose digest modulo total equals section when the split has a sub-range.
     * For example, total 4 and section 1 keep about a quarter of the range's records. The
     * predicate expression is added next, and two or more filters are ANDed together. With no
     * filters, filterExp is left as the policy builder set it.
     */
    private void setPolicyFilter(Policy policy, AerospikeSplit split, @Nullable QueryPredicate predicate)
    {
        List<Exp> filters = new ArrayList<>();
        split.getSplitRange().getSub().ifPresent(sub -> filters.add(Exp.eq(Exp.digestModulo(sub.getTotal()), Exp.val(sub.getSection()))));
        if (Objects.nonNull(predicate)) {
            predicate.toFilterExpression(config).map(filters::add);
        }
        if (!filters.isEmpty()) {
            if (filters.size() > 1) {
                policy.filterExp = Exp.build(Exp.and(filters.toArray(new Exp[0])));
            }
            else {
                policy.filterExp = Exp.build(filters.get(0));
            }
        }
    }

    /**
     * An index is tried only when the server supports secondary indexes and the predicate exists
     * and is indexable. A session-supplied index name takes priority over everything else: if no
     * index with that key exists for this namespace and set, the result is empty and the split is
     * scanned.
     */
    private Optional<AerospikeSecondaryIndex> getSecondaryIndex(AuthDetails authDetails, String sessionIndexName, @Nullable QueryPredicate predicate, String schemaName, String tableName)
    {
        final IAerospikeClient client = clientPool.getClient(authDetails);
        if (versionUtils.isSIndexSupported(client) && Objects.nonNull(predicate) && predicate.isIndexable()) {
            // Fetch all secondary indexes maintained on Aerospike cluster
            final Map<String, AerospikeSecondaryIndex> indexMap = getSecondaryIndexes(authDetails);

            // An index name given by the session forces use of that index for querying.
            if (sessionIndexName != null) {
                final String indexKey = AerospikeSecondaryIndex.key(schemaName, tableName, sessionIndexName);
                return Optional.ofNullable(indexMap.get(indexKey));
            }

            // Try to find applicable secondary index based on predicate
            final List<String> binNames = predicate.getBinNames();

            // Query will be translated to scan
            if (binNames.isEmpty() || indexMap.isEmpty()) {
                return Optional.empty();
            }

            // Only indexes on this exact namespace and set are candidates.
            final Collection<AerospikeSecondaryIndex> indexes = filterIndexes(indexMap, schemaName, tableName);
            return getPrioritized(client, indexes, binNames);
        }
        return Optional.empty();
    }

    private Collection<AerospikeSecondaryIndex> filterIndexes(Map<String, AerospikeSecondaryIndex> indexMap, String schemaName, String tableName)
    {
        return indexMap
                .values()
                .stream()
                .filter(i -> i.getNamespace().equals(schemaName) && i.getSet().equals(tableName))
                .collect(Collectors.toList());
    }

    /**
     * With one predicate bin, the first index found on that bin wins, in map iteration order. With
     * several bins, the candidates are sorted and the first one whose bin is in the predicate
     * wins. An empty result means the split is scanned.
     */
    private Optional<AerospikeSecondaryIndex> getPrioritized(final IAerospikeClient client, final Collection<AerospikeSecondaryIndex> indexes, final List<String> binNames)
    {
        if (binNames.size() == 1) {
            // "where bin = <value>" query to be translated to query
            final String binName = binNames.get(0);
            for (AerospikeSecondaryIndex index : indexes) {
                if (index.getBinName().equals(binName)) {
                    return Optional.of(index);
                }
            }
        }
        else {
            // "where bin1 = <value> and bin2 = <value>" query.
            final List<AerospikeSecondaryIndex> indexList = new ArrayList<>(indexes);
            if (versionUtils.isSIndexCardinalitySupported(client)) {
                // prioritize index having higher cardinality
                indexList.sort(Comparator.comparingInt(AerospikeSecondaryIndex::getBinValuesRatio));
            }
            else {
                // prioritize based on alphabetical order of index bin
                indexList.sort(Comparator.comparing(AerospikeSecondaryIndex::getBinName));
            }

            for (AerospikeSecondaryIndex index : indexList) {
                if (binNames.contains(index.getBinName())) {
                    return Optional.of(index);
                }
            }
        }
        return Optional.empty();
    }
}
