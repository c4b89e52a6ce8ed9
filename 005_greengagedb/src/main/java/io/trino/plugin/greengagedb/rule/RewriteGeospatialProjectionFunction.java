/*
 * Pushes Trino geospatial function calls in a projection down to the remote database as SQL
 * function calls. A static table maps each lowercase Trino function name to a spec: the remote SQL
 * name, the expected argument count, the JDBC result type, and a resolver that yields a capability
 * signature string. The pattern only filters by name. `rewrite` then checks the argument count,
 * resolves the signature, and asks the injected predicate whether the session supports it. It
 * rewrites every argument through the context and builds `NAME(arg, ...)` with the merged query
 * parameters. Any failed step returns empty, so the projection stays in Trino.
 */
package io.trino.plugin.greengagedb.rule;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.trino.matching.Captures;
import io.trino.matching.Pattern;
import io.trino.plugin.base.expression.ConnectorExpressionPatterns;
import io.trino.plugin.base.projection.ProjectFunctionRule;
import io.trino.plugin.jdbc.JdbcExpression;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.QueryParameter;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.expression.Call;
import io.trino.spi.expression.ConnectorExpression;
import io.trino.spi.type.Type;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;

public class RewriteGeospatialProjectionFunction
        implements ProjectFunctionRule<JdbcExpression, ParameterizedExpression>
{
    /**
     * Result type handles carry only the JDBC type code and the remote type name; they become the
     * type of the produced JdbcExpression.
     */
    private static final JdbcTypeHandle DOUBLE_TYPE_HANDLE = new JdbcTypeHandle(Types.DOUBLE, Optional.of("double precision"), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    private static final JdbcTypeHandle GEOMETRY_TYPE_HANDLE = new JdbcTypeHandle(Types.OTHER, Optional.of("geometry"), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());

    /**
     * Keys are lowercase and are compared against lowercased call names. Some aliases share a
     * target: st_convexhull and st_convex_hull both map to ST_ConvexHull with the same signature.
     * Area, length and distance take a resolver that picks a geometry or geography signature from
     * the argument types; the rest take a fixed signature. buildOrThrow fails class initialization
     * on a duplicate key.
     */
    private static final Map<String, FunctionSpec> FUNCTIONS = ImmutableMap.<String, FunctionSpec>builder()
            .put("st_area", new FunctionSpec("ST_Area", 1, DOUBLE_TYPE_HANDLE, RewriteGeospatialProjectionFunction::areaSignature))
            .put("st_length", new FunctionSpec("ST_Length", 1, DOUBLE_TYPE_HANDLE, RewriteGeospatialProjectionFunction::lengthSignature))
            .put("st_distance", new FunctionSpec("ST_Distance", 2, DOUBLE_TYPE_HANDLE, RewriteGeospatialProjectionFunction::distanceSignature))
            .put("st_buffer", new FunctionSpec("ST_Buffer", 2, "st_buffer(geometry,double precision)", GEOMETRY_TYPE_HANDLE))
            .put("st_envelope", new FunctionSpec("ST_Envelope", 1, "st_envelope(geometry)", GEOMETRY_TYPE_HANDLE))
            .put("st_centroid", new FunctionSpec("ST_Centroid", 1, "st_centroid(geometry)", GEOMETRY_TYPE_HANDLE))
            .put("st_convexhull", new FunctionSpec("ST_ConvexHull", 1, "st_convexhull(geometry)", GEOMETRY_TYPE_HANDLE))
            .put("st_convex_hull", new FunctionSpec("ST_ConvexHull", 1, "st_convexhull(geometry)", GEOMETRY_TYPE_HANDLE))
            .put("st_intersection", new FunctionSpec("ST_Intersection", 2, "st_intersection(geometry,geometry)", GEOMETRY_TYPE_HANDLE))
            .put("st_union", new FunctionSpec("ST_Union", 2, "st_union(geometry,geometry)", GEOMETRY_TYPE_HANDLE))
            .put("st_difference", new FunctionSpec("ST_Difference", 2, "st_difference(geometry,geometry)", GEOMETRY_TYPE_HANDLE))
            .put("st_symdifference", new FunctionSpec("ST_SymDifference", 2, "st_symdifference(geometry,geometry)", GEOMETRY_TYPE_HANDLE))
            .put("st_sym_difference", new FunctionSpec("ST_SymDifference", 2, "st_symdifference(geometry,geometry)", GEOMETRY_TYPE_HANDLE))
            .put("st_geometryfromtext", new FunctionSpec("ST_GeometryFromText", 1, "st_geomfromtext(text)", GEOMETRY_TYPE_HANDLE))
            .put("st_geometry_from_text", new FunctionSpec("ST_GeometryFromText", 1, "st_geomfromtext(text)", GEOMETRY_TYPE_HANDLE))
            .put("st_geomfromtext", new FunctionSpec("ST_GeomFromText", 1, "st_geomfromtext(text)", GEOMETRY_TYPE_HANDLE))
            .put("st_point", new FunctionSpec("ST_Point", 2, "st_point(double precision,double precision)", GEOMETRY_TYPE_HANDLE))
            .buildOrThrow();

    /**
     * Matches on name alone; argument count and argument types are checked later in rewrite.
     */
    private static final Pattern<Call> PATTERN = ConnectorExpressionPatterns.call()
            .with(ConnectorExpressionPatterns.functionName().matching(name -> FUNCTIONS.containsKey(name.getName().toLowerCase(Locale.ENGLISH))));

    /**
     * Receives the session and a signature string such as "st_area(geometry)"; false keeps the
     * call in Trino.
     */
    private final BiPredicate<ConnectorSession, String> supportsSignature;

    public RewriteGeospatialProjectionFunction(BiPredicate<ConnectorSession, String> supportsSignature)
    {
        this.supportsSignature = Objects.requireNonNull(supportsSignature, "supportsSignature is null");
    }

    private static Optional<String> areaSignature(Call call)
    {
        return unaryMetricSignature(call, "st_area(geometry)", "st_area(geography)");
    }

    private static Optional<String> lengthSignature(Call call)
    {
        return unaryMetricSignature(call, "st_length(geometry)", "st_length(geography)");
    }

    /**
     * Picks the signature from the first argument's type family. For example, st_area over a
     * SphericalGeography value gives "st_area(geography)", and any other type gives empty. rewrite
     * has already checked that exactly one argument exists.
     */
    private static Optional<String> unaryMetricSignature(Call call, String geometrySignature, String geographySignature)
    {
        Type argumentType = call.getArguments().getFirst().getType();
        if (isGeometry(argumentType)) {
            return Optional.of(geometrySignature);
        }
        if (isGeography(argumentType)) {
            return Optional.of(geographySignature);
        }
        return Optional.empty();
    }

    /**
     * Both arguments must be in the same family. Geometry with geography gives empty, so a mixed
     * distance is never pushed down.
     */
    private static Optional<String> distanceSignature(Call call)
    {
        Type leftType = call.getArguments().get(0).getType();
        Type rightType = call.getArguments().get(1).getType();
        if (isGeometry(leftType) && isGeometry(rightType)) {
            return Optional.of("st_distance(geometry,geometry)");
        }
        if (isGeography(leftType) && isGeography(rightType)) {
            return Optional.of("st_distance(geography,geography)");
        }
        return Optional.empty();
    }

    /**
     * Compares only the base name, case-insensitively, so any type parameters are ignored.
     */
    private static boolean isGeometry(Type type)
    {
        return "Geometry".equalsIgnoreCase(type.getBaseName());
    }

    private static boolean isGeography(Type type)
    {
        return "SphericalGeography".equalsIgnoreCase(type.getBaseName());
    }

    @Override
    public Pattern<? extends ConnectorExpression> getPattern()
    {
        return PATTERN;
    }

    @Override
    public Optional<JdbcExpression> rewrite(ConnectorTableHandle handle, ConnectorExpression projectionExpression, Captures captures, RewriteContext<ParameterizedExpression> context)
    {
        // The declared pattern type is ConnectorExpression, so non-call input is rejected here
        // rather than cast.
        if (!(projectionExpression instanceof Call call)) {
            return Optional.empty();
        }

        // Lowercasing with a fixed locale gives the same key as the pattern used, whatever the
        // case of the call name.
        String functionName = call.getFunctionName().getName().toLowerCase(Locale.ENGLISH);
        FunctionSpec functionSpec = FUNCTIONS.get(functionName);
        if (functionSpec == null) {
            return Optional.empty();
        }
        // This must run before the resolver, which reads arguments by index and would fail on a
        // call with too few.
        if (call.getArguments().size() != functionSpec.arity()) {
            return Optional.empty();
        }

        Optional<String> capabilitySignature = functionSpec.capabilitySignature(call);
        if (capabilitySignature.isEmpty()) {
            return Optional.empty();
        }
        // Skipped for sessions where the remote side reports the signature as unsupported.
        if (!supportsSignature.test(context.getSession(), capabilitySignature.orElseThrow())) {
            return Optional.empty();
        }

        // If any single argument cannot be translated, the whole call is abandoned. Parameters are
        // appended in argument order, so the placeholders in the joined text line up with the
        // parameter list.
        List<String> rewrittenArguments = new ArrayList<>(call.getArguments().size());
        ImmutableList.Builder<QueryParameter> parameters = ImmutableList.builder();
        for (ConnectorExpression argument : call.getArguments()) {
            Optional<ParameterizedExpression> rewritten = context.rewriteExpression(argument);
            if (rewritten.isEmpty()) {
                return Optional.empty();
            }
            ParameterizedExpression rewrittenArgument = rewritten.orElseThrow();
            rewrittenArguments.add(rewrittenArgument.expression());
            parameters.addAll(rewrittenArgument.parameters());
        }

        // For example, ST_Distance over rewritten arguments "a" and "b" yields "ST_Distance(a,
        // b)".
        String expression = functionSpec.sqlFunctionName() + "(" + String.join(", ", rewrittenArguments) + ")";
        return Optional.of(new JdbcExpression(expression, parameters.build(), functionSpec.jdbcTypeHandle()));
    }

    /**
     * Pairs the remote function name and arity with a resolver that returns the signature to test,
     * or empty when the argument types are not handled.
     */
    private record FunctionSpec(
            String sqlFunctionName,
            int arity,
            JdbcTypeHandle jdbcTypeHandle,
            Function<Call, Optional<String>> capabilityResolver)
    {
        /**
         * Wraps a fixed signature in a resolver that ignores the call's argument types.
         */
        FunctionSpec(String sqlFunctionName, int arity, String capabilitySignature, JdbcTypeHandle jdbcTypeHandle)
        {
            this(sqlFunctionName, arity, jdbcTypeHandle, call -> Optional.of(capabilitySignature));
        }

        Optional<String> capabilitySignature(Call call)
        {
            return capabilityResolver.apply(call);
        }
    }
}
