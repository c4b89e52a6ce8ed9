/*
 * Maps JDBC failures to Trino error codes using the SQL state of the first SQLException found in
 * the cause chain. Only TrinoExceptions that carry JDBC_ERROR or JDBC_NON_TRANSIENT_ERROR are
 * rewritten, and any input with no SQLException or no SQL state is returned as it is. Permission
 * states are tested first, then missing schema, table and column, then connection failures. Each
 * rewritten exception keeps the original as its cause and adds the split predicate to the message.
 * Connection failures also get a scan-parallelism hint when the predicate filters on
 * gp_segment_id.
 */
package io.trino.plugin.greengagedb.client;

import com.google.common.base.Throwables;

import io.trino.plugin.jdbc.JdbcErrorCode;
import io.trino.spi.ErrorCode;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public final class GreengageDbErrorHandler
{
    private static final String INVALID_SCHEMA_NAME_SQLSTATE = "3F000";
    private static final String UNDEFINED_TABLE_SQLSTATE = "42P01";
    private static final String UNDEFINED_COLUMN_SQLSTATE = "42703";
    private static final String INSUFFICIENT_PRIVILEGE_SQLSTATE = "42501";
    private static final String INVALID_PASSWORD_SQLSTATE = "28P01";
    private static final String ADMIN_SHUTDOWN_SQLSTATE = "57P01";
    private static final String CRASH_SHUTDOWN_SQLSTATE = "57P02";
    private static final String CANNOT_CONNECT_NOW_SQLSTATE = "57P03";

    private GreengageDbErrorHandler() {}

    /**
     * Both arguments must be non-null. A JDBC error whose SQL state matches no rule is returned
     * unchanged, not wrapped.
     */
    public static RuntimeException rewriteException(RuntimeException exception, Optional<String> splitPredicate)
    {
        Objects.requireNonNull(exception, "exception is null");
        Objects.requireNonNull(splitPredicate, "splitPredicate is null");

        if (!isJdbcError(exception)) {
            return exception;
        }

        SQLException sqlException = findSqlException(exception);
        if (sqlException == null) {
            return exception;
        }

        String sqlState = getSqlState(sqlException);
        if (sqlState == null) {
            return exception;
        }

        // This check runs before the switch, so a class-28 state such as "28000" becomes
        // PERMISSION_DENIED even though no case lists it.
        if (isPermissionDenied(sqlState)) {
            return new TrinoException(StandardErrorCode.PERMISSION_DENIED, buildMessage(sqlException, splitPredicate), exception);
        }

        switch (sqlState) {
            case INVALID_SCHEMA_NAME_SQLSTATE:
                return new TrinoException(StandardErrorCode.SCHEMA_NOT_FOUND, buildMessage(sqlException, splitPredicate), exception);
            case UNDEFINED_TABLE_SQLSTATE:
                return new TrinoException(StandardErrorCode.TABLE_NOT_FOUND, buildMessage(sqlException, splitPredicate), exception);
            case UNDEFINED_COLUMN_SQLSTATE:
                return new TrinoException(StandardErrorCode.COLUMN_NOT_FOUND, buildMessage(sqlException, splitPredicate), exception);
            default:
                // Reached for any state outside the three not-found cases; connection failures
                // become non-transient errors and the rest pass through unchanged.
                if (isConnectionFailure(sqlState)) {
                    return new TrinoException(JdbcErrorCode.JDBC_NON_TRANSIENT_ERROR, buildMessage(sqlException, splitPredicate, connectionHint(splitPredicate)), exception);
                }
                return exception;
        }
    }

    private static boolean isJdbcError(RuntimeException exception)
    {
        // ErrorCode is compared with equals against the two JDBC codes, so every other Trino error
        // code is left alone.
        if (exception instanceof TrinoException trinoException) {
            ErrorCode errorCode = trinoException.getErrorCode();
            return errorCode.equals(JdbcErrorCode.JDBC_ERROR.toErrorCode()) || errorCode.equals(JdbcErrorCode.JDBC_NON_TRANSIENT_ERROR.toErrorCode());
        }
        return false;
    }

    private static SQLException findSqlException(RuntimeException exception)
    {
        // getCausalChain starts with the exception itself and walks outward, so the outermost
        // SQLException wins over any deeper one.
        for (Throwable throwable : Throwables.getCausalChain(exception)) {
            if (throwable instanceof SQLException sqlException) {
                return sqlException;
            }
        }
        return null;
    }

    /**
     * Returns null only when the exception and every exception linked through getNextException
     * lack a SQL state.
     */
    private static String getSqlState(SQLException sqlException)
    {
        String sqlState = sqlException.getSQLState();
        if (sqlState != null) {
            return sqlState;
        }

        // Fall back to the first chained exception that carries a SQL state
        SQLException next = sqlException.getNextException();
        while (next != null) {
            if (next.getSQLState() != null) {
                return next.getSQLState();
            }
            next = next.getNextException();
        }
        return null;
    }

    private static boolean isPermissionDenied(String sqlState)
    {
        // The prefix test covers the whole invalid-authorization class: "28000" and "28P01" both
        // match.
        return INSUFFICIENT_PRIVILEGE_SQLSTATE.equals(sqlState)
                || INVALID_PASSWORD_SQLSTATE.equals(sqlState)
                || sqlState.startsWith("28");
    }

    private static boolean isConnectionFailure(String sqlState)
    {
        // "08006" matches through the "08" prefix; a state such as "57014" matches neither the
        // prefix nor the three listed shutdown states.
        return sqlState.startsWith("08")
                || ADMIN_SHUTDOWN_SQLSTATE.equals(sqlState)
                || CRASH_SHUTDOWN_SQLSTATE.equals(sqlState)
                || CANNOT_CONNECT_NOW_SQLSTATE.equals(sqlState);
    }

    private static String buildMessage(SQLException exception, Optional<String> splitPredicate)
    {
        return buildMessage(exception, splitPredicate, Optional.empty());
    }

    /**
     * For message "relation t does not exist" and predicate "gp_segment_id = 2", this yields
     * "relation t does not exist (split predicate: gp_segment_id = 2)". When a hint is present it
     * follows after ". ".
     */
    private static String buildMessage(SQLException exception, Optional<String> splitPredicate, Optional<String> hint)
    {
        // Falls back to a fixed text when the driver gives no message.
        String message = Objects.requireNonNullElse(exception.getMessage(), "GreengageDB query failed");
        if (splitPredicate.isPresent()) {
            message = message + " (split predicate: " + splitPredicate.get() + ")";
        }
        if (hint.isPresent()) {
            message = message + ". " + hint.get();
        }
        return message;
    }

    private static Optional<String> connectionHint(Optional<String> splitPredicate)
    {
        if (splitPredicate.isEmpty()) {
            return Optional.empty();
        }
        // Lowercasing with Locale.ENGLISH lets "GP_SEGMENT_ID" match too, whatever the JVM's
        // default locale.
        String predicate = splitPredicate.get().toLowerCase(Locale.ENGLISH);
        if (!predicate.contains("gp_segment_id")) {
            return Optional.empty();
        }
        return Optional.of("If a segment is unavailable, consider setting greengagedb.scan-parallelism=SINGLE");
    }
}
