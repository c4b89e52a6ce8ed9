/*
 * Loads the list of primary segments of a Greengage cluster from gp_segment_configuration over a
 * JDBC connection, and keeps the result for the life of the provider. getClusterInfo reads the
 * cached value without locking. Only when nothing is cached does it take a lock, check again and
 * call loadClusterInfo, so concurrent first callers run the query once. Nothing in this class
 * clears the cache, so segment changes made after the first load are not picked up. SQL failures
 * surface as a TrinoException with JDBC_ERROR.
 */
package io.trino.plugin.greengagedb.split;

import com.google.common.collect.ImmutableList;

import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static java.util.Objects.requireNonNull;

public final class GreengageClusterInfoProvider
{
    /**
     * Keeps only primary rows (role 'p') with a non-negative content id, ordered by content, so
     * the resulting segment list is in segment id order.
     */
    private static final String SEGMENT_METADATA_SQL =
            """
            SELECT content, hostname, address, port
            FROM gp_segment_configuration
            WHERE role = 'p' AND content >= 0
            ORDER BY content
            """;

    private final ConnectionFactory connectionFactory;
    /**
     * Holds Optional.empty() until the first load succeeds, then holds the loaded snapshot.
     */
    private final AtomicReference<Optional<GreengageDbClusterInfo>> clusterInfo = new AtomicReference<>(Optional.empty());
    private final Object clusterInfoLock = new Object();

    public GreengageClusterInfoProvider(ConnectionFactory connectionFactory)
    {
        this.connectionFactory = requireNonNull(connectionFactory, "connectionFactory is null");
    }

    public GreengageDbClusterInfo getClusterInfo(ConnectorSession session)
    {
        Optional<GreengageDbClusterInfo> current = clusterInfo.get();
        if (current.isPresent()) {
            return current.get();
        }
        // Load the segment metadata only once, even under concurrent first access
        synchronized (clusterInfoLock) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            current = clusterInfo.get();
            if (current.isPresent()) {
                return current.get();
            }
            // If the load throws, nothing is stored, so the next call tries the query again.
            GreengageDbClusterInfo loaded = loadClusterInfo(session);
            clusterInfo.set(Optional.of(loaded));
            return loaded;
        }
    }

    /**
     * Opens a fresh connection for the given session, and try-with-resources closes the result
     * set, statement and connection. An empty result yields a cluster info with no segments rather
     * than an error.
     */
    private GreengageDbClusterInfo loadClusterInfo(ConnectorSession session)
    {
        try (Connection connection = connectionFactory.openConnection(session);
                PreparedStatement statement = connection.prepareStatement(SEGMENT_METADATA_SQL);
                ResultSet resultSet = statement.executeQuery()) {
            ImmutableList.Builder<GreengageDbSegment> segments = ImmutableList.builder();
            while (resultSet.next()) {
                int segmentId = resultSet.getInt("content");
                String hostname = resultSet.getString("hostname");
                String address = resultSet.getString("address");
                int port = resultSet.getInt("port");
                segments.add(new GreengageDbSegment(segmentId, hostname, address, port));
            }
            return new GreengageDbClusterInfo(segments.build());
        }
        catch (SQLException e) {
            throw new TrinoException(JDBC_ERROR, "Failed to load GreengageDB segment metadata", e);
        }
    }
}
