/*
 * Pushes two geospatial aggregates down to the remote database. getPattern admits only a basic
 * aggregation whose name is a key of AGGREGATES and whose single argument is a column variable. At
 * query time, rewrite checks that the session allows aggregate pushdown and that both remote
 * signatures of the chosen entry exist, and only then builds the SQL. If any check or the argument
 * rewrite fails, the aggregate stays in Trino.
 */
package io.trino.plugin.greengagedb.pushdown;

import io.trino.matching.Capture;
import io.trino.matching.Captures;
import io.trino.matching.Pattern;
import io.trino.plugin.base.aggregation.AggregateFunctionPatterns;
import io.trino.plugin.base.aggregation.AggregateFunctionRule;
import io.trino.plugin.base.expression.ConnectorExpressionPatterns;
import io.trino.plugin.jdbc.JdbcExpression;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.spi.connector.AggregateFunction;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.expression.Variable;

import java.sql.Types;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import static io.trino.plugin.greengagedb.geospatial.GreengageGeospatialCapabilitiesProvider.ST_COLLECT_GEOMETRY;
import static io.trino.plugin.greengagedb.geospatial.GreengageGeospatialCapabilitiesProvider.ST_CONVEXHULL_GEOMETRY;
import static io.trino.plugin.greengagedb.geospatial.GreengageGeospatialCapabilitiesProvider.ST_UNION_GEOMETRY;
import static java.util.Objects.requireNonNull;

/**
 * geometry_union_agg(g) as ST_Union(g) and convex_hull_agg(g) as ST_ConvexHull(ST_Collect(g)), when
 * the session allows geospatial aggregate pushdown and the remote functions exist.
 */
public class GreengageImplementGeospatialAggregate
        implements AggregateFunctionRule<JdbcExpression, ParameterizedExpression>
{
    /**
     * Holds the column variable matched in getPattern so that rewrite can translate it.
     */
    private static final Capture<Variable> ARGUMENT = Capture.newCapture();
    /**
     * Result handle of each pushed aggregate: JDBC OTHER with type name geometry, so the value is
     * read back as a geometry.
     */
    private static final JdbcTypeHandle GEOMETRY_TYPE_HANDLE = new JdbcTypeHandle(Types.OTHER, Optional.of("geometry"), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());

    /**
     * Trino aggregate name to the remote expression and the remote signatures it needs.
     */
    private static final Map<String, RemoteAggregate> AGGREGATES = Map.of(
            "geometry_union_agg", new RemoteAggregate("ST_Union(%s)", ST_UNION_GEOMETRY, ST_UNION_GEOMETRY),
            "convex_hull_agg", new RemoteAggregate("ST_ConvexHull(ST_Collect(%s))", ST_COLLECT_GEOMETRY, ST_CONVEXHULL_GEOMETRY));

    /**
     * Session-level switch for aggregate pushdown in general, tested first on each rewrite.
     */
    private final Predicate<ConnectorSession> aggregatePushdownSupported;
    /**
     * Tells whether a remote function signature is available for the session; it is called with
     * the ST_* signature constants.
     */
    private final BiPredicate<ConnectorSession, String> supportsGeospatialFunction;

    public GreengageImplementGeospatialAggregate(Predicate<ConnectorSession> aggregatePushdownSupported, BiPredicate<ConnectorSession, String> supportsGeospatialFunction)
    {
        this.aggregatePushdownSupported = requireNonNull(aggregatePushdownSupported, "aggregatePushdownSupported is null");
        this.supportsGeospatialFunction = requireNonNull(supportsGeospatialFunction, "supportsGeospatialFunction is null");
    }

    @Override
    public Pattern<AggregateFunction> getPattern()
    {
        return AggregateFunctionPatterns.basicAggregation()
                .with(AggregateFunctionPatterns.functionName().matching(AGGREGATES::containsKey))
                .with(AggregateFunctionPatterns.singleArgument().matching(ConnectorExpressionPatterns.variable().capturedAs(ARGUMENT)));
    }

    @Override
    public Optional<JdbcExpression> rewrite(AggregateFunction aggregateFunction, Captures captures, RewriteContext<ParameterizedExpression> context)
    {
        // Not null, because the pattern only matches names that are keys of AGGREGATES.
        RemoteAggregate remote = AGGREGATES.get(aggregateFunction.getFunctionName());
        ConnectorSession session = context.getSession();
        // For geometry_union_agg both signatures are ST_UNION_GEOMETRY, so one function is checked
        // twice; convex_hull_agg needs both ST_Collect and ST_ConvexHull.
        if (!aggregatePushdownSupported.test(session)
                || !supportsGeospatialFunction.test(session, remote.aggregateSignature())
                || !supportsGeospatialFunction.test(session, remote.resultSignature())) {
            return Optional.empty();
        }
        // A column that cannot be expressed remotely keeps the whole aggregate in Trino.
        Optional<ParameterizedExpression> argument = context.rewriteExpression(captures.get(ARGUMENT));
        if (argument.isEmpty()) {
            return Optional.empty();
        }
        // Example: an argument rendered as "geom" with convex_hull_agg gives
        // ST_ConvexHull(ST_Collect("geom")), and the argument's bind parameters pass through
        // unchanged.
        return Optional.of(new JdbcExpression(
                remote.expression().formatted(argument.get().expression()),
                argument.get().parameters(),
                GEOMETRY_TYPE_HANDLE));
    }

    /**
     * An SQL template with one %s for the argument, the signature of the aggregating function, and
     * the signature of the function that yields the result.
     */
    private record RemoteAggregate(String expression, String aggregateSignature, String resultSignature) {}
}
