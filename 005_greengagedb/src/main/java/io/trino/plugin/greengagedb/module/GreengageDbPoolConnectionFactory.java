/*
 * Opens GreengageDB JDBC connections for Trino sessions, tying each one to a lease from
 * GreengageDbSessionGate. openConnection resolves the remote credentials and blocks in admit until
 * the gate grants a lease for the database user and Trino user. It then borrows from a Hikari pool
 * created lazily per database user and password, resets the session state, and wraps the
 * connection so that closing it also closes the lease. On any failure after admission, the
 * connection is closed and the lease returned before the error propagates. close shuts every pool
 * and then the gate.
 */
package io.trino.plugin.greengagedb.module;

import com.google.common.annotations.VisibleForTesting;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.airlift.log.Logger;
import io.airlift.units.Duration;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.instrumentation.jdbc.datasource.JdbcTelemetry;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.ForwardingConnection;
import io.trino.plugin.jdbc.credential.CredentialPropertiesProvider;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.postgresql.Driver;

public class GreengageDbPoolConnectionFactory
        implements ConnectionFactory
{
    private static final Logger log = Logger.get(GreengageDbPoolConnectionFactory.class);

    private static final int MIN_POOL_SIZE = 0;
    private static final Duration IDLE_TIMEOUT = new Duration(10, TimeUnit.MINUTES);
    private static final Duration MAX_CONNECTION_LIFETIME = new Duration(30, TimeUnit.MINUTES);
    /**
     * Gate key and pool key used when the credentials carry no user.
     */
    private static final String DEFAULT_DATABASE_USER = "<default>";

    private final String connectionUrl;
    private final Properties connectionProperties;
    private final CredentialPropertiesProvider credentialPropertiesProvider;
    private final GreengageDbSessionGate sessionGate;
    private final JdbcTelemetry jdbcTelemetry;
    /**
     * Keyed by database user and password; a List is used because it accepts a null password and
     * compares element by element.
     */
    private final ConcurrentMap<List<String>, DataSource> dataSources = new ConcurrentHashMap<>();
    /**
     * The raw pools are kept separately because dataSources holds the telemetry wrappers, and
     * DataSource has no close method.
     */
    private final Collection<HikariDataSource> pools = new CopyOnWriteArrayList<>();

    public GreengageDbPoolConnectionFactory(
            String connectionUrl,
            Properties connectionProperties,
            CredentialPropertiesProvider credentialPropertiesProvider,
            GreengageDbSessionGate sessionGate,
            OpenTelemetry openTelemetry)
    {
        this.connectionUrl = Objects.requireNonNull(connectionUrl, "connectionUrl is null");
        // Copied so that later changes to the caller's Properties do not reach pools created
        // afterwards.
        this.connectionProperties = new Properties();
        this.connectionProperties.putAll(Objects.requireNonNull(connectionProperties, "connectionProperties is null"));
        this.credentialPropertiesProvider = Objects.requireNonNull(credentialPropertiesProvider, "credentialPropertiesProvider is null");
        this.sessionGate = Objects.requireNonNull(sessionGate, "sessionGate is null");
        this.jdbcTelemetry = JdbcTelemetry.builder(Objects.requireNonNull(openTelemetry, "openTelemetry is null")).build();
    }

    @Override
    public Connection openConnection(ConnectorSession session)
            throws SQLException
    {
        Map<String, Object> credentials = credentialPropertiesProvider.getCredentialProperties(session.getIdentity());
        String remoteUser = (String) credentials.get("user");
        String remotePassword = (String) credentials.get("password");
        // Credentials without a user share the placeholder key, so they draw from a single gate
        // queue.
        String databaseUser = remoteUser != null ? remoteUser : DEFAULT_DATABASE_USER;

        // Admission comes before borrowing from the pool, so the number of open sessions is
        // bounded by the gate and not by Hikari.
        SessionLease lease = admit(databaseUser, session.getIdentity().getUser());
        Connection connection = null;
        try {
            // The pool is created once per database user and password, so a caller whose password
            // differs gets a pool of its own, which logs in with that password.
            connection = dataSources.computeIfAbsent(Arrays.asList(databaseUser, remotePassword), key -> createPool(databaseUser, remoteUser, remotePassword))
                    .getConnection();
            // Pooled connections are reused across callers, so autocommit and any session settings
            // left by a previous borrower are restored before this one is handed out.
            connection.setAutoCommit(true);
            resetSessionState(connection);
            return new LeaseReleasingConnection(connection, lease);
        }
        catch (RuntimeException | SQLException e) {
            // The connection goes back to its pool before the lease is closed, and lease.close may
            // hand the freed slot straight to a waiting request.
            closeQuietly(connection);
            lease.close();
            throw e;
        }
    }

    private static void resetSessionState(Connection connection)
            throws SQLException
    {
        try (Statement statement = connection.createStatement()) {
            // RESET ALL restores run-time parameters to their defaults, and SET SESSION
            // AUTHORIZATION DEFAULT returns the session and current user to the login user.
            statement.execute("RESET ALL; SET SESSION AUTHORIZATION DEFAULT");
        }
    }

    private static void closeQuietly(Connection connection)
    {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        }
        catch (SQLException | RuntimeException e) {
            log.warn(e, "Failed to return a GreengageDB session to the pool");
        }
    }

    private SessionLease admit(String databaseUser, String trinoUser)
            throws SQLException
    {
        CompletableFuture<SessionLease> admitted = sessionGate.acquire(databaseUser, trinoUser);
        try {
            // Blocks without a timeout until the queue grants a lease or fails the future, for
            // example when the gate is closed.
            return admitted.get();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Cancelling marks the waiter abandoned, so the queue either skips it or, if it is
            // being granted, gives the lease back.
            admitted.cancel(false);
            // A lease granted concurrently with the cancellation must still be returned
            admitted.whenComplete((lease, cause) -> {
                if (lease != null) {
                    lease.close();
                }
            });
            throw new SQLException("Interrupted while waiting for a GreengageDB session", e);
        }
        catch (ExecutionException e) {
            // Unwraps the failure, such as the IllegalStateException raised when the gate closes.
            throw new SQLException("Failed to obtain a GreengageDB session", e.getCause());
        }
    }

    @VisibleForTesting
    DataSource createPool(String poolUser, String remoteUser, String remotePassword)
    {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(connectionUrl);
        config.setDriverClassName(Driver.class.getName());
        // For the placeholder user this yields greengagedb-<default>.
        config.setPoolName("greengagedb-" + ((poolUser == null) ? "default" : poolUser));
        config.setDataSourceProperties(connectionProperties);
        if (remoteUser != null) {
            config.setUsername(remoteUser);
        }
        if (remotePassword != null) {
            config.setPassword(remotePassword);
        }
        // Effectively unbounded, since admission through the gate already caps concurrent sessions
        // per database user.
        config.setMaximumPoolSize(Integer.MAX_VALUE);
        config.setMinimumIdle(MIN_POOL_SIZE);
        config.setIdleTimeout(IDLE_TIMEOUT.toMillis());
        // Connections are replaced after 30 minutes and retired after 10 idle minutes, with no
        // minimum kept open.
        config.setMaxLifetime(MAX_CONNECTION_LIFETIME.toMillis());
        HikariDataSource pool = new HikariDataSource(config);
        pools.add(pool);
        return jdbcTelemetry.wrap(pool);
    }

    @Override
    public void close()
    {
        // Pools close before the gate, whose close then fails any request still waiting in admit.
        pools.forEach(HikariDataSource::close);
        sessionGate.close();
    }

    private static final class LeaseReleasingConnection
            extends ForwardingConnection
    {
        private final Connection delegate;
        private final SessionLease lease;

        private LeaseReleasingConnection(Connection delegate, SessionLease lease)
        {
            this.delegate = Objects.requireNonNull(delegate, "delegate is null");
            this.lease = Objects.requireNonNull(lease, "lease is null");
        }

        @Override
        protected Connection delegate()
        {
            return delegate;
        }

        @Override
        public void close()
                throws SQLException
        {
            try {
                delegate.close();
            }
            finally {
                // The lease is returned even if closing the delegate throws, and SessionLease
                // ignores a second close.
                lease.close();
            }
        }
    }
}
