/*
 * Splits a table scan into Aerospike partition ranges, or into a single key-lookup split, for
 * Trino workers. getSplits gets the cluster host list from the session's auth details and asks
 * ConstraintParser for primary keys in the handle's constraint. It then picks one of three
 * builders: one key-based split when keys exist or the table is the configured secondary-index
 * table, sub-partition slices when more splits are requested than Node.PARTITIONS, and contiguous
 * partition ranges otherwise. Every split carries the same addresses, table name and column list.
 */
package io.trino.plugin.aerospike;

import com.aerospike.client.cluster.Node;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.aerospike.config.AerospikeClientConfig;
import io.trino.plugin.aerospike.session.AerospikeSessionProperties;
import io.trino.plugin.aerospike.util.ConstraintParser;
import io.trino.plugin.aerospike.util.KeyData;
import io.trino.spi.HostAddress;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplit;
import io.trino.spi.connector.ConnectorSplitManager;
import io.trino.spi.connector.ConnectorSplitSource;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.ConnectorTransactionHandle;
import io.trino.spi.connector.Constraint;
import io.trino.spi.connector.FixedSplitSource;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class AerospikeSplitManager
        implements ConnectorSplitManager
{
    private static final Logger log = Logger.get(AerospikeSplitManager.class);
    private final AerospikeClientConfig config;
    /**
     * Cluster session, used here only to look up hosts; the ConnectorSession parameter of
     * getSplits shadows this name, so it must be reached through this.session.
     */
    private final AerospikeSession session;

    @Inject
    public AerospikeSplitManager(AerospikeClientConfig config, AerospikeSession session) {
        this.config = config;
        this.session = session;
    }
    @Override
    public ConnectorSplitSource getSplits(ConnectorTransactionHandle transaction,
                                          ConnectorSession session,
                                          ConnectorTableHandle table,
                                          Set<ColumnHandle> dynamicFilterColumns,
                                          Constraint constraint)
    {

        AerospikeTableHandle tableHandle = (AerospikeTableHandle) table;
        // this.session is the injected AerospikeSession, while the bare session is Trino's
        // per-query session that supplies the auth details; the host addresses are turned into
        // strings for the split.
        List<String> addresses = this.session.getHosts(AerospikeSessionProperties.getAuthDetails(session))
                .stream()
                .map(HostAddress::toString)
                .collect(Collectors.toList());
        log.info("getSplits addresses: " + addresses);

        final List<KeyData> keys = ConstraintParser.getPrimaryKeys(tableHandle.getConstraint(),
                config);
        final int splitNumber = config.getSplitNumber();
        final ImmutableList<ConnectorSplit> splitList;
        // Key-based reads skip partition scanning altogether; the secondary-index table is routed
        // here even when the key list is empty.
        if (!keys.isEmpty() || config.getSecondaryIndexTableName().equals(tableHandle.getTableName())){
            splitList = buildSplit(addresses, tableHandle, keys);
        } else {
            // A plain range cannot be narrower than one partition, so asking for more splits than
            // partitions needs partitions cut into slices.
            if (splitNumber > Node.PARTITIONS) {
                splitList = buildExtendedSplits(splitNumber, addresses, tableHandle);
            } else {
                splitList = buildRegularSplits(splitNumber, addresses, tableHandle);
            }
        }
        log.info("Splits number: " + splitList.size());

        // FixedSplitSource hands out the prebuilt list; no splits are generated lazily.
        return new FixedSplitSource(splitList);
    }
    /**
     * When the handle carries projected columns, they replace the full table column list.
     */
    private List<AerospikeColumnHandle> getSplitColumns(final List<AerospikeColumnHandle> tableColumns,
                                                        final Optional<List<AerospikeColumnHandle>> projectedColumns)
    {
        return projectedColumns.orElse(tableColumns);
    }

    private ImmutableList<ConnectorSplit> buildRegularSplits(final int splitNumber, final List<String> addresses,
                                                             final AerospikeTableHandle tableHandle)
    {
        final ImmutableList.Builder<ConnectorSplit> splits = ImmutableList.builder();
        // Rounding up keeps every partition covered: with 4096 partitions and 3 splits the size is
        // 1366, the starts are 0, 1366 and 2732, and the min below trims the last range to 1364.
        // The count can differ from the request, e.g. 3000 gives size 2 and 2048 splits.
        final int rangeSize = (int)Math.ceil((float) Node.PARTITIONS / splitNumber);
        for (int i = 0; i < Node.PARTITIONS; i += rangeSize) {
            final AerospikeSplit split = new AerospikeSplit(addresses, tableHandle.getSchemaTableName(),
                    getSplitColumns(tableHandle.getColumns(), tableHandle.getProjectedColumns()),
                    new AerospikeSplit.SplitRange(i, Math.min(rangeSize, Node.PARTITIONS - i), Optional.empty()),
                    Collections.emptyList());
            splits.add(split);
        }

        return splits.build();
    }

    private ImmutableList<ConnectorSplit> buildExtendedSplits(final int splitNumber, final List<String> addresses,
                                                              final AerospikeTableHandle tableHandle)
    {
        final var splits = ImmutableList.<ConnectorSplit>builder();
        // Each partition gets ratio slices and the first remainder partitions get one extra, so
        // the total equals the request: 5000 gives ratio 1 and remainder 904, so partitions 0 to
        // 903 get two slices and the other 3192 get one, and 904 * 2 + 3192 = 5000.
        final int ratio = splitNumber / Node.PARTITIONS;
        final int remainder = splitNumber % Node.PARTITIONS;
        for (int i = 0; i < Node.PARTITIONS; i++) {
            final int sections = i < remainder ? ratio + 1 : ratio;
            for (int j = 0; j < sections; j++) {
                // Each split covers exactly one partition and records its slice index j out of
                // that partition's sections.
                final AerospikeSplit split = new AerospikeSplit(addresses, tableHandle.getSchemaTableName(),
                        getSplitColumns(tableHandle.getColumns(), tableHandle.getProjectedColumns()),
                        new AerospikeSplit.SplitRange(i, 1, Optional.of(new AerospikeSplit.SubPartition(j, sections))),
                        Collections.emptyList());
                splits.add(split);
            }
        }
        return splits.build();
    }

    private ImmutableList<ConnectorSplit> buildSplit(final List<String> addresses,
                                                     final AerospikeTableHandle tableHandle,
                                                     final List<KeyData> keys)
    {
        final var splits = ImmutableList.<ConnectorSplit>builder();
        // The keys travel in one split with the empty range, so all lookups for the query fall
        // into that single split.
        final AerospikeSplit split = new AerospikeSplit(addresses,
                tableHandle.getSchemaTableName(),
                getSplitColumns(tableHandle.getColumns(), tableHandle.getProjectedColumns()) ,
                AerospikeSplit.SplitRange.EMPTY,
                keys);
        return splits.add(split).build();
    }
}
