/*
 * Turns split, table and column handles supplied by the engine into an Aerospike record set backed
 * by the injected AerospikeSession. getRecordSet casts each generic handle to its Aerospike type
 * and passes the columns on in the order given, which fixes the cursor's field indexes. The
 * connector id is kept only for toString.
 */
package io.trino.plugin.aerospike;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorRecordSetProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorSplit;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.connector.ConnectorTransactionHandle;
import io.trino.spi.connector.RecordSet;

import java.util.List;
import java.util.stream.Collectors;

import static com.google.common.base.MoreObjects.toStringHelper;
import static java.util.Objects.requireNonNull;

public class AerospikeRecordSetProvider
        implements ConnectorRecordSetProvider
{
    private static final Logger log = Logger.get(AerospikeRecordSetProvider.class);
    private final String connectorId;
    private final AerospikeSession session;

    @Inject
    public AerospikeRecordSetProvider(AerospikeConnectorId connectorId, AerospikeSession session)
    {
        this.connectorId = requireNonNull(connectorId, "connectorId is null").toString();
        this.session = requireNonNull(session, "session is null");
    }

    @Override
    public RecordSet getRecordSet(ConnectorTransactionHandle transactionHandle,
                                  ConnectorSession session,
                                  ConnectorSplit split,
                                  ConnectorTableHandle table,
                                  List<? extends ColumnHandle> columns)
    {
        // The casts expect handles this connector created; a handle of any other type throws
        // ClassCastException.
        AerospikeSplit asSplit = (AerospikeSplit) split;
        AerospikeTableHandle tableHandle = (AerospikeTableHandle) table;
        List<AerospikeColumnHandle> columnHandles = columns.stream().map(c -> (AerospikeColumnHandle) c).collect(Collectors.toList());
        // Two sessions meet here: the injected Aerospike session does the reads, while the
        // per-query connector session supplies the auth details and the session properties.
        return new AerospikeRecordSet(this.session, session, asSplit, columnHandles, tableHandle);
    }

    @Override
    public String toString()
    {
        return toStringHelper(this)
                .add("connectorId", connectorId)
                .toString();
    }
}
