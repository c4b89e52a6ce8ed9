/*
 * Finds out which PostGIS functions the database at the configured connection URL offers, and
 * caches the answer. get() returns the cached result, or opens a connection and runs detect().
 * detect() checks the pg_extension catalog for PostGIS, then reads the version and probes a fixed
 * list of function signatures in one query. Results are stored under the connection URL with
 * putIfAbsent, so concurrent first calls settle on one value. A SQLException during detection
 * yields an uncached unavailable() result, so the next call tries again.
 */
package io.trino.plugin.greengagedb.geospatial;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.jdbc.BaseJdbcConfig;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.spi.connector.ConnectorSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import static java.util.Objects.requireNonNull;

public class GreengageGeospatialCapabilitiesProvider
{
    /**
     * Signatures are lower-case with comma-separated argument types and no spaces, and
     * supportsFunction matches by exact string, so callers must pass these same strings to find a
     * probed function.
     */
    public static final String ST_INTERSECTS_GEOMETRY_GEOMETRY = "st_intersects(geometry,geometry)";
    public static final String ST_CONTAINS_GEOMETRY_GEOMETRY = "st_contains(geometry,geometry)";
    public static final String ST_WITHIN_GEOMETRY_GEOMETRY = "st_within(geometry,geometry)";
    public static final String ST_DISJOINT_GEOMETRY_GEOMETRY = "st_disjoint(geometry,geometry)";
    public static final String ST_TOUCHES_GEOMETRY_GEOMETRY = "st_touches(geometry,geometry)";
    public static final String ST_OVERLAPS_GEOMETRY_GEOMETRY = "st_overlaps(geometry,geometry)";
    public static final String ST_CROSSES_GEOMETRY_GEOMETRY = "st_crosses(geometry,geometry)";
    public static final String ST_EQUALS_GEOMETRY_GEOMETRY = "st_equals(geometry,geometry)";
    public static final String ST_DWITHIN_GEOMETRY_GEOMETRY_DOUBLE_PRECISION = "st_dwithin(geometry,geometry,double precision)";
    public static final String ST_AREA_GEOMETRY = "st_area(geometry)";
    public static final String ST_LENGTH_GEOMETRY = "st_length(geometry)";
    public static final String ST_DISTANCE_GEOMETRY_GEOMETRY = "st_distance(geometry,geometry)";
    public static final String ST_BUFFER_GEOMETRY_DOUBLE_PRECISION = "st_buffer(geometry,double precision)";
    public static final String ST_ENVELOPE_GEOMETRY = "st_envelope(geometry)";
    public static final String ST_CENTROID_GEOMETRY = "st_centroid(geometry)";
    public static final String ST_CONVEXHULL_GEOMETRY = "st_convexhull(geometry)";
    public static final String ST_INTERSECTION_GEOMETRY_GEOMETRY = "st_intersection(geometry,geometry)";
    public static final String ST_UNION_GEOMETRY_GEOMETRY = "st_union(geometry,geometry)";
    public static final String ST_DIFFERENCE_GEOMETRY_GEOMETRY = "st_difference(geometry,geometry)";
    public static final String ST_SYMDIFFERENCE_GEOMETRY_GEOMETRY = "st_symdifference(geometry,geometry)";
    public static final String ST_UNION_GEOMETRY = "st_union(geometry)";
    public static final String ST_COLLECT_GEOMETRY = "st_collect(geometry)";
    public static final String ST_AREA_GEOGRAPHY = "st_area(geography)";
    public static final String ST_LENGTH_GEOGRAPHY = "st_length(geography)";
    public static final String ST_DISTANCE_GEOGRAPHY_GEOGRAPHY = "st_distance(geography,geography)";
    public static final String ST_POINT_DOUBLE_PRECISION_DOUBLE_PRECISION = "st_point(double precision,double precision)";
    public static final String ST_GEOMFROMTEXT_TEXT = "st_geomfromtext(text)";
    public static final String ST_GEOMFROMWKB_BYTEA = "st_geomfromwkb(bytea)";
    public static final String ST_GEOGFROMWKB_BYTEA = "st_geogfromwkb(bytea)";
    public static final String ST_GEOGFROMTEXT_TEXT = "st_geogfromtext(text)";
    public static final String ST_SETSRID_GEOMETRY_INTEGER = "st_setsrid(geometry,integer)";
    public static final String ST_TRANSFORM_GEOMETRY_INTEGER = "st_transform(geometry,integer)";

    private static final Logger log = Logger.get(GreengageGeospatialCapabilitiesProvider.class);
    /**
     * All 32 signatures are sent to the database in each probe; only those that resolve end up in
     * supportedFunctions.
     */
    private static final Set<String> PROBED_FUNCTION_SIGNATURES = ImmutableSet.of(
            ST_INTERSECTS_GEOMETRY_GEOMETRY,
            ST_CONTAINS_GEOMETRY_GEOMETRY,
            ST_WITHIN_GEOMETRY_GEOMETRY,
            ST_DISJOINT_GEOMETRY_GEOMETRY,
            ST_TOUCHES_GEOMETRY_GEOMETRY,
            ST_OVERLAPS_GEOMETRY_GEOMETRY,
            ST_CROSSES_GEOMETRY_GEOMETRY,
            ST_EQUALS_GEOMETRY_GEOMETRY,
            ST_DWITHIN_GEOMETRY_GEOMETRY_DOUBLE_PRECISION,
            ST_AREA_GEOMETRY,
            ST_LENGTH_GEOMETRY,
            ST_DISTANCE_GEOMETRY_GEOMETRY,
            ST_BUFFER_GEOMETRY_DOUBLE_PRECISION,
            ST_ENVELOPE_GEOMETRY,
            ST_CENTROID_GEOMETRY,
            ST_CONVEXHULL_GEOMETRY,
            ST_INTERSECTION_GEOMETRY_GEOMETRY,
            ST_UNION_GEOMETRY_GEOMETRY,
            ST_DIFFERENCE_GEOMETRY_GEOMETRY,
            ST_SYMDIFFERENCE_GEOMETRY_GEOMETRY,
            ST_UNION_GEOMETRY,
            ST_COLLECT_GEOMETRY,
            ST_AREA_GEOGRAPHY,
            ST_LENGTH_GEOGRAPHY,
            ST_DISTANCE_GEOGRAPHY_GEOGRAPHY,
            ST_POINT_DOUBLE_PRECISION_DOUBLE_PRECISION,
            ST_GEOMFROMTEXT_TEXT,
            ST_GEOMFROMWKB_BYTEA,
            ST_GEOGFROMWKB_BYTEA,
            ST_GEOGFROMTEXT_TEXT,
            ST_SETSRID_GEOMETRY_INTEGER,
            ST_TRANSFORM_GEOMETRY_INTEGER);

    private final ConnectionFactory connectionFactory;
    private final String cacheKey;
    /**
     * Keyed by the connection URL from the config; since cacheKey is fixed per instance, this map
     * holds at most one entry.
     */
    private final ConcurrentMap<String, GreengageGeospatialCapabilities> capabilitiesByUrl = new ConcurrentHashMap<>();

    @Inject
    public GreengageGeospatialCapabilitiesProvider(ConnectionFactory connectionFactory, BaseJdbcConfig config)
    {
        this.connectionFactory = requireNonNull(connectionFactory, "connectionFactory is null");
        this.cacheKey = requireNonNull(config, "config is null").getConnectionUrl();
    }

    private static boolean isPostgisInstalled(Connection connection)
            throws SQLException
    {
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(
                        "SELECT EXISTS (SELECT 1 FROM pg_extension WHERE extname = 'postgis')")) {
            // The EXISTS query returns one boolean row; next() is checked so an empty result
            // counts as not installed.
            return resultSet.next() && resultSet.getBoolean(1);
        }
    }

    /**
     * The version is informational only: a failing postgis_version() call or a NULL result becomes
     * Optional.empty() rather than aborting detection.
     */
    private static Optional<String> getPostgisVersion(Connection connection)
    {
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT postgis_version()")) {
            if (resultSet.next()) {
                return Optional.ofNullable(resultSet.getString(1));
            }
            return Optional.empty();
        }
        catch (SQLException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Returns the subset of signatures that resolve to an existing function; an empty input set
     * would leave the VALUES list empty, while the probe list passed here has 32 entries.
     */
    private static Set<String> detectAvailableFunctions(Connection connection, Set<String> signatures)
            throws SQLException
    {
        // Probe all signatures in a single round trip; to_regprocedure yields NULL for missing functions instead of failing.
        String valuesClause = "(?),".repeat(signatures.size()).replaceAll(",$", "");
        // One placeholder per signature: for three signatures repeat gives "(?),(?),(?)," and the
        // regex strips the trailing comma to leave "(?),(?),(?)", which becomes three rows of the
        // signatures CTE.
        String sql = """
                WITH signatures(signature) AS (VALUES %s)
                SELECT signature
                FROM signatures
                WHERE to_regprocedure(signature) IS NOT NULL
                """.formatted(valuesClause);

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based; binding in the set's iteration order fills each
            // placeholder exactly once.
            int index = 1;
            for (String signature : signatures) {
                statement.setString(index++, signature);
            }

            try (ResultSet resultSet = statement.executeQuery()) {
                ImmutableSet.Builder<String> available = ImmutableSet.builder();
                while (resultSet.next()) {
                    available.add(resultSet.getString(1));
                }
                return available.build();
            }
        }
    }

    /**
     * Returns capabilities for the configured database, detecting them over a connection opened
     * with the given session only on a cache miss.
     */
    public GreengageGeospatialCapabilities get(ConnectorSession session)
    {
        GreengageGeospatialCapabilities cached = capabilitiesByUrl.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        try (Connection connection = connectionFactory.openConnection(session)) {
            GreengageGeospatialCapabilities detected = detect(connection);
            // Two threads may both miss the cache and run detection; putIfAbsent keeps the first
            // stored result and both callers return that one.
            GreengageGeospatialCapabilities previous = capabilitiesByUrl.putIfAbsent(cacheKey, detected);
            return previous != null ? previous : detected;
        }
        catch (SQLException e) {
            // Failures, including failing to open the connection, disable pushdown for this call
            // only, since nothing is cached here.
            log.warn(e, "Failed to detect geospatial capabilities; geospatial pushdown will be disabled");
            return GreengageGeospatialCapabilities.unavailable();
        }
    }

    /**
     * A database without PostGIS gets unavailable() without any function probing, and get() caches
     * that result like any other.
     */
    private GreengageGeospatialCapabilities detect(Connection connection)
            throws SQLException
    {
        if (!isPostgisInstalled(connection)) {
            return GreengageGeospatialCapabilities.unavailable();
        }
        Optional<String> postgisVersion = getPostgisVersion(connection);
        Set<String> supportedFunctions = detectAvailableFunctions(connection, PROBED_FUNCTION_SIGNATURES);
        GreengageGeospatialCapabilities capabilities = new GreengageGeospatialCapabilities(true, postgisVersion, supportedFunctions);
        // Logs only the count of supported functions, not their names.
        log.debug("Detected Greengage geospatial capabilities: postgisVersion=%s supportedFunctions=%s",
                capabilities.postgisVersion().orElse("<unknown>"),
                capabilities.supportedFunctions().size());
        return capabilities;
    }
}
