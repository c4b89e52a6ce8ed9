/*
 * Contract for pushing one split's rows from the database into a gpfdist sink. execute runs the
 * whole transfer with separate statement and transfer timeouts, and cancel may be called from
 * another thread to abort the run in progress.
 */
package io.trino.plugin.greengagedb.gpfdist.read;

import io.trino.plugin.greengagedb.gpfdist.server.GreengageDbGpfdistSink;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcSplit;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.spi.connector.ConnectorSession;

import java.util.List;

public interface GreengageDbGpfdistUnloader
{
    void execute(
            ConnectorSession session,
            JdbcSplit split,
            JdbcTableHandle tableHandle,
            List<JdbcColumnHandle> columns,
            GreengageDbGpfdistSink sink,
            int statementTimeoutSeconds,
            long transferTimeoutSeconds);

    void cancel();
}
