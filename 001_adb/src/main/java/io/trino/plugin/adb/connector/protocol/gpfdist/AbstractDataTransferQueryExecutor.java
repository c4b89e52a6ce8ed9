/*
 * Runs a transfer's SQL asynchronously on the supplied executor inside one transaction: open a
 * connection, turn off auto-commit, run the subclass's queries, then commit. Any failure is
 * recorded on the shared context before the future completes exceptionally, so the other side of
 * the transfer can observe it.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist;

import io.airlift.log.Logger;
import io.trino.plugin.adb.connector.AdbSqlClient;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

public abstract class AbstractDataTransferQueryExecutor
        implements DataTransferQueryExecutor
{
    private static final Logger log = Logger.get(AbstractDataTransferQueryExecutor.class);

    protected final AdbSqlClient client;
    protected final ConnectorSession session;
    protected final ExecutorService executor;
    protected final CreateExternalTableQueryFactory externalTableQueryFactory;
    protected final InsertDataQueryFactory insertDataQueryFactory;
    private final Context context;

    /**
     * Set on the executor thread when the task starts, so subclasses can use it inside
     * executeQueries.
     */
    protected Connection connection;

    public AbstractDataTransferQueryExecutor(
            AdbSqlClient client,
            ConnectorSession session,
            ExecutorService executor,
            CreateExternalTableQueryFactory externalTableQueryFactory,
            InsertDataQueryFactory insertDataQueryFactory,
            Context context)
    {
        this.client = client;
        this.session = session;
        this.executor = executor;
        this.externalTableQueryFactory = externalTableQueryFactory;
        this.insertDataQueryFactory = insertDataQueryFactory;
        this.context = context;
    }

    @Override
    public CompletableFuture<Void> execute()
    {
        return CompletableFuture.runAsync(
                () -> {
                    try {
                        connection = client.getConnection(session);
                        // With auto-commit off, the statements run by executeQueries take effect
                        // together at commit, and nothing is committed if one throws.
                        connection.setAutoCommit(false);
                        connection.setReadOnly(false);
                        executeQueries();
                        connection.commit();
                        connection.close();
                    }
                    catch (Exception e) {
                        // Multi-line driver messages are flattened to one line, e.g. 'a\nb'
                        // becomes 'a; b'; a null message becomes the text null.
                        String errMsg = "Failed to execute data transfer query: " + String.join("; ", String.valueOf(e.getMessage()).split("\n"));
                        log.error(e, errMsg);
                        CompletionException completionException = new CompletionException(errMsg, e);
                        // The error is stored on the context before being thrown, so code that
                        // watches the context learns of the failure, not only holders of the
                        // future.
                        context.fail(completionException);
                        throw completionException;
                    }
                    finally {
                        // Also closes the connection on the failure path; closing an already
                        // closed JDBC connection is a no-op.
                        if (connection != null) {
                            try {
                                connection.close();
                            }
                            catch (SQLException e) {
                                log.warn(e, "Failed to close connection");
                            }
                        }
                    }
                },
                executor);
    }

    /**
     * Issues the transfer statements on the protected connection; a thrown exception skips the
     * commit.
     */
    protected abstract void executeQueries()
            throws SQLException;
}
