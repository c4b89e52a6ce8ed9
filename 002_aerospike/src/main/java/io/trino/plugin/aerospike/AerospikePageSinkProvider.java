/*
 * Creates an `AerospikePageSink` for both CREATE TABLE AS and INSERT. It checks and casts the
 * engine-supplied handle, then passes the table name and column list together with the shared
 * `AerospikeSession`. Transaction handle, credentials and page-sink id are accepted but not used.
 */
package io.trino.plugin.aerospike;

import com.google.inject.Inject;

import io.trino.spi.connector.ConnectorInsertTableHandle;
import io.trino.spi.connector.ConnectorOutputTableHandle;
import io.trino.spi.connector.ConnectorPageSink;
import io.trino.spi.connector.ConnectorPageSinkId;
import io.trino.spi.connector.ConnectorPageSinkProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorTableCredentials;
import io.trino.spi.connector.ConnectorTransactionHandle;

import java.util.Optional;

import static com.google.common.base.Preconditions.checkArgument;
import static java.util.Objects.requireNonNull;

public class AerospikePageSinkProvider implements ConnectorPageSinkProvider {
    /**
     * Single injected Aerospike session shared by every sink this provider creates.
     */
    private final AerospikeSession session;

    @Inject
    public AerospikePageSinkProvider(AerospikeSession session) {
        this.session = requireNonNull(session, "session is null");
    }

    /**
     * CREATE TABLE AS path. The parameter `session` is the engine's `ConnectorSession` and shadows
     * the field, so `this.session` is the Aerospike session. A handle of any other class fails
     * `checkArgument` with IllegalArgumentException.
     */
    @Override
    public ConnectorPageSink createPageSink(ConnectorTransactionHandle transactionHandle,
                                            ConnectorSession session,
                                            ConnectorOutputTableHandle outputTableHandle,
                                            Optional<ConnectorTableCredentials> tableCredentials,
                                            ConnectorPageSinkId pageSinkId) {
        requireNonNull(outputTableHandle, "outputTableHandle is null");
        checkArgument(
                outputTableHandle instanceof AerospikeOutputTableHandle,
                "outputTableHandle is not an instance of AerospikeOutputTableHandle"
        );

        AerospikeOutputTableHandle handle = (AerospikeOutputTableHandle) outputTableHandle;
        return new AerospikePageSink(this.session, session,
                handle.getSchemaTableName(), handle.getColumns());
    }

    /**
     * INSERT path; it mirrors the output-handle overload with the same shadowing and type check,
     * so both paths build identical sinks.
     */
    @Override
    public ConnectorPageSink createPageSink(ConnectorTransactionHandle transactionHandle,
                                            ConnectorSession session,
                                            ConnectorInsertTableHandle insertTableHandle,
                                            Optional<ConnectorTableCredentials> tableCredentials,
                                            ConnectorPageSinkId pageSinkId) {
        requireNonNull(insertTableHandle, "insertTableHandle is null");
        checkArgument(insertTableHandle instanceof AerospikeInsertTableHandle,
                "insertTableHandle is not an instance of AerospikeInsertTableHandle");

        AerospikeInsertTableHandle handle = (AerospikeInsertTableHandle) insertTableHandle;
        return new AerospikePageSink(this.session, session,
                handle.getSchemaTableName(), handle.getColumns());
    }
}
