/*
 * Lets one thread cancel a gpfdist insert that another thread is running over JDBC. The running
 * code registers its connection and current statement and clears them when it is done with them.
 * cancel() sets a one-way flag, cancels and closes the tracked statement, then closes the tracked
 * connection. Each track method re-checks the flag after storing its resource, so a connection or
 * statement registered after cancel() has run is closed at once instead of slipping past the
 * cancellation.
 */
package io.trino.plugin.greengagedb.gpfdist.write;

import io.airlift.log.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class GreengageDbGpfdistInsertCancellationController {
    private static final Logger log = Logger.get(GreengageDbGpfdistInsertCancellationController.class);
    private final String sessionId;
    /**
     * Never reset once set, so an instance serves a single insert run.
     */
    private final AtomicBoolean canceled = new AtomicBoolean();
    private final AtomicReference<Connection> connection = new AtomicReference<>();
    private final AtomicReference<Statement> statement = new AtomicReference<>();

    GreengageDbGpfdistInsertCancellationController(String sessionId) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId is null");
    }

    void trackConnection(Connection newConnection) {
        Objects.requireNonNull(newConnection, "newConnection is null");
        connection.set(newConnection);
        if (canceled.get()) {
            closeConnectionQuietly(newConnection);
        }
    }

    void clearConnection() {
        connection.set(null);
    }

    void trackStatement(Statement newStatement) {
        Objects.requireNonNull(newStatement, "newStatement is null");
        statement.set(newStatement);
        if (canceled.get()) {
            cancelAndCloseStatementQuietly(newStatement);
        }
    }

    void clearStatement() {
        statement.set(null);
    }

    void cancel() {
        // compareAndSet lets only the first call do the cleanup; later or concurrent calls return
        // immediately.
        if (!canceled.compareAndSet(false, true)) {
            return;
        }

        // The statement goes first so the running query is cancelled before its connection is
        // closed; getAndSet empties each slot as it takes it.
        cancelAndCloseStatementQuietly(statement.getAndSet(null));
        closeConnectionQuietly(connection.getAndSet(null));
    }

    private void cancelAndCloseStatementQuietly(Statement activeStatement) {
        if (activeStatement == null) {
            return;
        }
        // Failures are only logged at debug, and close still runs in finally when cancel throws.
        try {
            activeStatement.cancel();
        } catch (SQLException e) {
            log.debug(e, "Failed to cancel gpfdist insert statement for session %s", sessionId);
        } finally {
            try {
                activeStatement.close();
            } catch (SQLException e) {
                log.debug(e, "Failed to close gpfdist insert statement for session %s", sessionId);
            }
        }
    }

    private void closeConnectionQuietly(Connection activeConnection) {
        if (activeConnection == null) {
            return;
        }
        try {
            activeConnection.close();
        } catch (SQLException e) {
            log.debug(e, "Failed to close gpfdist insert connection for session %s", sessionId);
        }
    }
}
