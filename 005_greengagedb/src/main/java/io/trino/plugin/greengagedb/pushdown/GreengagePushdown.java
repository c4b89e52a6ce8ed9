/*
 * Decides which parts of a Trino query can run on the remote database over JDBC, and renders those
 * parts as SQL text. The constructor builds one rule-based expression rewriter for predicates. It
 * also builds a projection rewriter and an aggregate rewriter, and both of those reuse the
 * expression rewriter. Most rules are gated by predicates that read the session at rewrite time,
 * so one instance serves every query. Aggregation first tries a dedicated path for sum or avg over
 * a decimal multiply, then the generic rules. Top-N, limit and join pushdown apply
 * string-collation and segment-read checks. Geospatial pushdown goes through
 * supportsGeospatialFunction.
 */
package io.trino.plugin.greengagedb.pushdown;

import com.google.common.collect.ImmutableSet;

import io.airlift.log.Logger;
import io.trino.plugin.base.aggregation.AggregateFunctionRewriter;
import io.trino.plugin.base.expression.ConnectorExpressionRewriter;
import io.trino.plugin.base.projection.ProjectFunctionRewriter;
import io.trino.plugin.greengagedb.config.GreengageDbConfig;
import io.trino.plugin.greengagedb.config.GreengageDbSessionProperties;
import io.trino.plugin.greengagedb.geospatial.GreengageGeospatialCapabilitiesProvider;
import io.trino.plugin.greengagedb.rule.RewriteCast;
import io.trino.plugin.greengagedb.rule.RewriteDecimalCastExpression;
import io.trino.plugin.greengagedb.rule.RewriteDotProductFunction;
import io.trino.plugin.greengagedb.rule.RewriteGeospatialProjectionFunction;
import io.trino.plugin.greengagedb.rule.RewriteStringReverseFunction;
import io.trino.plugin.greengagedb.rule.RewriteTemporalCastExpression;
import io.trino.plugin.greengagedb.rule.RewriteVectorDistanceFunction;
import io.trino.plugin.greengagedb.type.GreengageTypeMappings;
import io.trino.plugin.jdbc.BaseJdbcClient;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcExpression;
import io.trino.plugin.jdbc.JdbcJoinCondition;
import io.trino.plugin.jdbc.JdbcJoinPushdownSessionProperties;
import io.trino.plugin.jdbc.JdbcJoinPushdownUtil;
import io.trino.plugin.jdbc.JdbcSortItem;
import io.trino.plugin.jdbc.JdbcTableHandle;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.JoinPushdownStrategy;
import io.trino.plugin.jdbc.PreparedQuery;
import io.trino.plugin.jdbc.aggregation.ImplementAvgDecimal;
import io.trino.plugin.jdbc.aggregation.ImplementAvgFloatingPoint;
import io.trino.plugin.jdbc.aggregation.ImplementCorr;
import io.trino.plugin.jdbc.aggregation.ImplementCount;
import io.trino.plugin.jdbc.aggregation.ImplementCountAll;
import io.trino.plugin.jdbc.aggregation.ImplementCovariancePop;
import io.trino.plugin.jdbc.aggregation.ImplementCovarianceSamp;
import io.trino.plugin.jdbc.aggregation.ImplementRegrIntercept;
import io.trino.plugin.jdbc.aggregation.ImplementRegrSlope;
import io.trino.plugin.jdbc.aggregation.ImplementStddevPop;
import io.trino.plugin.jdbc.aggregation.ImplementStddevSamp;
import io.trino.plugin.jdbc.aggregation.ImplementSum;
import io.trino.plugin.jdbc.aggregation.ImplementVariancePop;
import io.trino.plugin.jdbc.aggregation.ImplementVarianceSamp;
import io.trino.plugin.jdbc.expression.JdbcConnectorExpressionRewriterBuilder;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.plugin.jdbc.expression.RewriteIn;
import io.trino.spi.connector.AggregateFunction;
import io.trino.spi.connector.ColumnHandle;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.JoinStatistics;
import io.trino.spi.connector.JoinType;
import io.trino.spi.expression.Call;
import io.trino.spi.expression.ConnectorExpression;
import io.trino.spi.expression.StandardFunctions;
import io.trino.spi.expression.Variable;
import io.trino.spi.type.CharType;
import io.trino.spi.type.DecimalType;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarcharType;

import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.util.Objects.requireNonNull;

/**
 * Holds no per-query state; every field is set once in the constructor, and each decision reads
 * the ConnectorSession passed to the call.
 */
public final class GreengagePushdown
{
    /**
     * Used only at debug level, to record why an aggregate expression or a join was not pushed
     * down.
     */
    private static final Logger log = Logger.get(GreengagePushdown.class);

    /**
     * Known geospatial function names for quick detection before signature resolution.
     */
    private static final Set<String> GEOSPATIAL_FUNCTION_NAMES = ImmutableSet.of(
            "st_intersects", "st_contains", "st_within", "st_disjoint",
            "st_touches", "st_overlaps", "st_crosses", "st_equals", "st_dwithin",
            "st_geometryfromtext", "st_geomfromtext", "st_point",
            // Geospatial aggregates
            "st_union", "st_collect", "geometry_union_agg");
    /**
     * Compared against Type.getBaseName(), so it matches integer types by name alone. It holds the
     * same names as the integer_type class registered in the rewriter chain.
     */
    private static final Set<String> INTEGER_TYPE_NAMES = ImmutableSet.of("tinyint", "smallint", "integer", "bigint");

    /**
     * Shared by predicate conversion, projection rewriting and aggregate rewriting, so a rule
     * added to the chain affects all three.
     */
    private final ConnectorExpressionRewriter<ParameterizedExpression> connectorExpressionRewriter;
    private final ProjectFunctionRewriter<JdbcExpression, ParameterizedExpression> projectFunctionRewriter;
    private final AggregateFunctionRewriter<JdbcExpression, ?> aggregateFunctionRewriter;
    /**
     * Decides per column whether top-N may sort a string column, and whether the generated ORDER
     * BY appends COLLATE "C" to that column.
     */
    private final Predicate<JdbcColumnHandle> isCollatable;
    private final GreengageGeospatialCapabilitiesProvider geospatialCapabilitiesProvider;
    /**
     * Identifier quoting used for the standard rules and for column names in the hand-built
     * aggregate expressions. topNFunction takes its own quote argument instead of this field.
     */
    private final Function<String, String> quote;

    /**
     * typeMappings is not stored; only the cast lambdas below capture it, to find the remote type
     * name for a Trino type at rewrite time.
     */
    public GreengagePushdown(
            GreengageTypeMappings typeMappings,
            Predicate<JdbcColumnHandle> isCollatable,
            GreengageGeospatialCapabilitiesProvider geospatialCapabilitiesProvider,
            Function<String, String> quote)
    {
        this.isCollatable = requireNonNull(isCollatable, "isCollatable is null");
        this.geospatialCapabilitiesProvider = requireNonNull(geospatialCapabilitiesProvider, "geospatialCapabilitiesProvider is null");
        requireNonNull(typeMappings, "typeMappings is null");
        this.quote = requireNonNull(quote, "quote is null");

        // These predicates are only built here. The rewriter evaluates them against each query's
        // session, so changing a session property takes effect without rebuilding the rewriters.
        Predicate<ConnectorSession> pushdownWithCollateEnabled = GreengageDbSessionProperties::isEnableStringPushdownWithCollate;
        // Each geospatial predicate passes a fixed signature string to the capabilities provider,
        // and that string must match how the provider names the function. None of these strings
        // contains "geography", so the geography check in supportsGeospatialFunction never blocks
        // them.
        Predicate<ConnectorSession> stIntersectsSupported = session -> supportsGeospatialFunction(session, "st_intersects(geometry,geometry)");
        Predicate<ConnectorSession> stContainsSupported = session -> supportsGeospatialFunction(session, "st_contains(geometry,geometry)");
        Predicate<ConnectorSession> stWithinSupported = session -> supportsGeospatialFunction(session, "st_within(geometry,geometry)");
        Predicate<ConnectorSession> stDisjointSupported = session -> supportsGeospatialFunction(session, "st_disjoint(geometry,geometry)");
        Predicate<ConnectorSession> stTouchesSupported = session -> supportsGeospatialFunction(session, "st_touches(geometry,geometry)");
        Predicate<ConnectorSession> stOverlapsSupported = session -> supportsGeospatialFunction(session, "st_overlaps(geometry,geometry)");
        Predicate<ConnectorSession> stCrossesSupported = session -> supportsGeospatialFunction(session, "st_crosses(geometry,geometry)");
        Predicate<ConnectorSession> stEqualsSupported = session -> supportsGeospatialFunction(session, "st_equals(geometry,geometry)");
        Predicate<ConnectorSession> stDwithinSupported = session -> supportsGeospatialFunction(session, "st_dwithin(geometry,geometry,double precision)");
        Predicate<ConnectorSession> stGeomFromTextSupported = session -> supportsGeospatialFunction(session, "st_geomfromtext(text)");
        Predicate<ConnectorSession> stPointSupported = session -> supportsGeospatialFunction(session, "st_point(double precision,double precision)");
        // The four flags below gate the string-function rules, the date/time rules (including
        // datetime comparisons), decimal arithmetic and floating-point arithmetic. Integer
        // arithmetic and numeric comparisons stay ungated.
        Predicate<ConnectorSession> pushdownStringFunctionsEnabled = GreengageDbSessionProperties::isPushdownFunctionStringEnabled;
        Predicate<ConnectorSession> pushdownDateTimeFunctionsEnabled = GreengageDbSessionProperties::isPushdownFunctionDateTimeEnabled;
        Predicate<ConnectorSession> pushdownDecimalArithmeticEnabled = GreengageDbSessionProperties::isPushdownDecimalArithmeticEnabled;
        Predicate<ConnectorSession> pushdownDoubleArithmeticEnabled = GreengageDbSessionProperties::isPushdownDoubleArithmeticEnabled;

        // Rule notes for the chain below. Each .when(...) gates only the single mapping that
        // follows it, which is why every gated rule repeats its predicate. Both the $add and
        // $operator$add spellings are mapped so that either function name matches. The plain
        // relational rules are typed numeric_type or datetime_type and never match strings. String
        // ranges match only through collatable_type, and only when collate pushdown is on. Those
        // rules append COLLATE "C" so the remote side compares with byte-wise ordering rather than
        // the database's default collation. Date parts are wrapped in CAST(... AS bigint) to give
        // the integer result Trino declares; second is floored first, as Trino drops the fraction.
        this.connectorExpressionRewriter = JdbcConnectorExpressionRewriterBuilder.newBuilder()
                .addStandardRules(quote)
                .add(new RewriteDecimalCastExpression((session, type) -> typeMappings.toWriteMapping(session, type).getDataType()))
                .add(new RewriteTemporalCastExpression((session, type) -> typeMappings.toWriteMapping(session, type).getDataType()))
                .add(new RewriteIn())

                // Type aliases
                .withTypeClass("integer_type", ImmutableSet.of("tinyint", "smallint", "integer", "bigint"))
                .withTypeClass("decimal_type", ImmutableSet.of("decimal"))
                .withTypeClass("double_type", ImmutableSet.of("real", "double"))
                .withTypeClass("numeric_type", ImmutableSet.of("tinyint", "smallint", "integer", "bigint", "decimal", "real", "double"))
                .withTypeClass("string_type", ImmutableSet.of("char", "varchar"))
                .withTypeClass("datetime_type", ImmutableSet.of("date", "time", "timestamp", "timestamp with time zone"))
                .withTypeClass("date_or_timestamp_type", ImmutableSet.of("date", "timestamp", "timestamp with time zone"))
                .withTypeClass("time_or_timestamp_type", ImmutableSet.of("time", "timestamp", "timestamp with time zone"))
                .withTypeClass("timestamp_type", ImmutableSet.of("timestamp", "timestamp with time zone"))

                // Comparison
                .map("$equal(left, right)").to("left = right")
                .map("$not_equal(left, right)").to("left <> right")
                .map("$identical(left, right)").to("left IS NOT DISTINCT FROM right")

                // Relational operators
                .map("$less_than(left: numeric_type, right: numeric_type)").to("left < right")
                .map("$less_than_or_equal(left: numeric_type, right: numeric_type)").to("left <= right")
                .map("$greater_than(left: numeric_type, right: numeric_type)").to("left > right")
                .map("$greater_than_or_equal(left: numeric_type, right: numeric_type)").to("left >= right")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("$less_than(left: datetime_type, right: datetime_type)").to("left < right")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("$less_than_or_equal(left: datetime_type, right: datetime_type)").to("left <= right")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("$greater_than(left: datetime_type, right: datetime_type)").to("left > right")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("$greater_than_or_equal(left: datetime_type, right: datetime_type)").to("left >= right")
                // Integer arithmetic operators (always enabled)
                .map("$add(left: integer_type, right: integer_type)").to("left + right")
                .map("$operator$add(left: integer_type, right: integer_type)").to("left + right")
                .map("$subtract(left: integer_type, right: integer_type)").to("left - right")
                .map("$operator$subtract(left: integer_type, right: integer_type)").to("left - right")
                .map("$multiply(left: integer_type, right: integer_type)").to("left * right")
                .map("$operator$multiply(left: integer_type, right: integer_type)").to("left * right")
                .map("$divide(left: integer_type, right: integer_type)").to("left / right")
                .map("$operator$divide(left: integer_type, right: integer_type)").to("left / right")
                .map("$modulo(left: integer_type, right: integer_type)").to("left % right")
                .map("$operator$modulo(left: integer_type, right: integer_type)").to("left % right")
                .map("$negate(value: integer_type)").to("-value")

                // Decimal arithmetic operators (session property controlled)
                .when(pushdownDecimalArithmeticEnabled)
                    .map("$add(left: decimal_type, right: decimal_type)").to("left + right")
                .when(pushdownDecimalArithmeticEnabled)
                    .map("$operator$add(left: decimal_type, right: decimal_type)").to("left + right")
                .when(pushdownDecimalArithmeticEnabled)
                    .map("$subtract(left: decimal_type, right: decimal_type)").to("left - right")
                .when(pushdownDecimalArithmeticEnabled)
                    .map("$operator$subtract(left: decimal_type, right: decimal_type)").to("left - right")
                .when(pushdownDecimalArithmeticEnabled)
                    .map("$multiply(left: decimal_type, right: decimal_type)").to("left * right")
                .when(pushdownDecimalArithmeticEnabled)
                    .map("$operator$multiply(left: decimal_type, right: decimal_type)").to("left * right")
                .when(pushdownDecimalArithmeticEnabled)
                    .map("$divide(left: decimal_type, right: decimal_type)").to("left / right")
                .when(pushdownDecimalArithmeticEnabled)
                    .map("$operator$divide(left: decimal_type, right: decimal_type)").to("left / right")
                .when(pushdownDecimalArithmeticEnabled)
                    .map("$modulo(left: decimal_type, right: decimal_type)").to("left % right")
                .when(pushdownDecimalArithmeticEnabled)
                    .map("$operator$modulo(left: decimal_type, right: decimal_type)").to("left % right")
                .when(pushdownDecimalArithmeticEnabled)
                    .map("$negate(value: decimal_type)").to("-value")

                // Double/Real arithmetic operators (session property controlled)
                .when(pushdownDoubleArithmeticEnabled)
                    .map("$add(left: double_type, right: double_type)").to("left + right")
                .when(pushdownDoubleArithmeticEnabled)
                    .map("$operator$add(left: double_type, right: double_type)").to("left + right")
                .when(pushdownDoubleArithmeticEnabled)
                    .map("$subtract(left: double_type, right: double_type)").to("left - right")
                .when(pushdownDoubleArithmeticEnabled)
                    .map("$operator$subtract(left: double_type, right: double_type)").to("left - right")
                .when(pushdownDoubleArithmeticEnabled)
                    .map("$multiply(left: double_type, right: double_type)").to("left * right")
                .when(pushdownDoubleArithmeticEnabled)
                    .map("$operator$multiply(left: double_type, right: double_type)").to("left * right")
                .when(pushdownDoubleArithmeticEnabled)
                    .map("$divide(left: double_type, right: double_type)").to("left / right")
                .when(pushdownDoubleArithmeticEnabled)
                    .map("$operator$divide(left: double_type, right: double_type)").to("left / right")
                .when(pushdownDoubleArithmeticEnabled)
                    // The remote has no % for floating point; the remainder keeps the sign of left, as in Trino
                    .map("$modulo(left: double_type, right: double_type)").to("left - TRUNC(left / right) * right")
                .when(pushdownDoubleArithmeticEnabled)
                    .map("$operator$modulo(left: double_type, right: double_type)").to("left - TRUNC(left / right) * right")
                .when(pushdownDoubleArithmeticEnabled)
                    .map("$negate(value: double_type)").to("-value")

                // LIKE
                .map("$like(value: varchar, pattern: varchar): boolean").to("value LIKE pattern")
                .map("$like(value: varchar, pattern: varchar, escape: varchar(1)): boolean").to("value LIKE pattern ESCAPE escape")

                // String functions - session property controlled
                .when(pushdownStringFunctionsEnabled)
                    .map("upper(value: string_type)").to("UPPER(value)")
                .when(pushdownStringFunctionsEnabled)
                    .map("lower(value: string_type)").to("LOWER(value)")
                .when(pushdownStringFunctionsEnabled)
                    .map("length(value: string_type)").to("LENGTH(value)")
                .when(pushdownStringFunctionsEnabled)
                    .map("trim(value: string_type)").to("TRIM(value)")
                .when(pushdownStringFunctionsEnabled)
                    .map("ltrim(value: string_type)").to("LTRIM(value)")
                .when(pushdownStringFunctionsEnabled)
                    .map("rtrim(value: string_type)").to("RTRIM(value)")
                .when(pushdownStringFunctionsEnabled)
                    .map("concat(left: string_type, right: string_type)").to("left || right")
                .when(pushdownStringFunctionsEnabled)
                    .map("substring(value: string_type, start: integer_type)")
                    // Both Trino and the remote SUBSTRING use 1-based indexing;
                    // start is cast to integer explicitly to select the integer variant
                    .to("SUBSTRING(value FROM CAST(start AS integer))")
                .when(pushdownStringFunctionsEnabled)
                    .map("substring(value: string_type, start: integer_type, length: integer_type)")
                    // Same as above, start and length are cast to integer explicitly
                    .to("SUBSTRING(value FROM CAST(start AS integer) FOR CAST(length AS integer))")

                // Null checks
                .map("$not($is_null(value))").to("value IS NOT NULL")

                // Logical
                .map("$not(value: boolean)").to("NOT value")
                .map("$is_null(value)").to("value IS NULL")
                .map("$nullif(first, second)").to("NULLIF(first, second)")

                // Date/Time functions - session property controlled
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("year(value: date_or_timestamp_type)").to("CAST(EXTRACT(YEAR FROM value) AS bigint)")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("quarter(value: date_or_timestamp_type)").to("CAST(EXTRACT(QUARTER FROM value) AS bigint)")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("month(value: date_or_timestamp_type)").to("CAST(EXTRACT(MONTH FROM value) AS bigint)")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("week(value: date_or_timestamp_type)").to("CAST(EXTRACT(WEEK FROM value) AS bigint)")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("day(value: date_or_timestamp_type)").to("CAST(EXTRACT(DAY FROM value) AS bigint)")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("day_of_week(value: date_or_timestamp_type)").to("CAST(EXTRACT(ISODOW FROM value) AS bigint)")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("day_of_year(value: date_or_timestamp_type)").to("CAST(EXTRACT(DOY FROM value) AS bigint)")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("hour(value: time_or_timestamp_type)").to("CAST(EXTRACT(HOUR FROM value) AS bigint)")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("minute(value: time_or_timestamp_type)").to("CAST(EXTRACT(MINUTE FROM value) AS bigint)")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("second(value: time_or_timestamp_type)").to("CAST(FLOOR(EXTRACT(SECOND FROM value)) AS bigint)")
                .when(pushdownDateTimeFunctionsEnabled)
                    .map("date_trunc(unit: varchar, value: timestamp_type)").to("DATE_TRUNC(unit, value)")

                // String ranges - collatable types
                .withTypeClass("collatable_type", ImmutableSet.of("char", "varchar"))
                .when(pushdownWithCollateEnabled)
                    .map("$less_than(left: collatable_type, right: collatable_type)").to("left < right COLLATE \"C\"")
                .when(pushdownWithCollateEnabled)
                    .map("$less_than_or_equal(left: collatable_type, right: collatable_type)").to("left <= right COLLATE \"C\"")
                .when(pushdownWithCollateEnabled)
                    .map("$greater_than(left: collatable_type, right: collatable_type)").to("left > right COLLATE \"C\"")
                .when(pushdownWithCollateEnabled)
                    .map("$greater_than_or_equal(left: collatable_type, right: collatable_type)").to("left >= right COLLATE \"C\"")

                // Geospatial predicate functions - session property + extension controlled
                .when(stIntersectsSupported)
                    .map("st_intersects(left, right): boolean").to("ST_Intersects(left, right)")
                .when(stContainsSupported)
                    .map("st_contains(left, right): boolean").to("ST_Contains(left, right)")
                .when(stWithinSupported)
                    .map("st_within(left, right): boolean").to("ST_Within(left, right)")
                .when(stDisjointSupported)
                    .map("st_disjoint(left, right): boolean").to("ST_Disjoint(left, right)")
                .when(stTouchesSupported)
                    .map("st_touches(left, right): boolean").to("ST_Touches(left, right)")
                .when(stOverlapsSupported)
                    .map("st_overlaps(left, right): boolean").to("ST_Overlaps(left, right)")
                .when(stCrossesSupported)
                    .map("st_crosses(left, right): boolean").to("ST_Crosses(left, right)")
                .when(stEqualsSupported)
                    .map("st_equals(left, right): boolean").to("ST_Equals(left, right)")
                .when(stDwithinSupported)
                    .map("st_dwithin(left, right, distance: numeric_type): boolean").to("ST_DWithin(left, right, distance)")

                // Geospatial constructor functions
                .when(stGeomFromTextSupported)
                    .map("st_geometryfromtext(wkt: varchar)").to("ST_GeometryFromText(wkt)")
                .when(stGeomFromTextSupported)
                    .map("st_geomfromtext(wkt: varchar)").to("ST_GeomFromText(wkt)")
                .when(stPointSupported)
                    .map("st_point(x: numeric_type, y: numeric_type)").to("ST_Point(x, y)")

                .build();

        // Combines the expression rewriter with projection-only rules: string reverse, two vector
        // distances mapped to the <-> and <=> operators, dot product, geospatial projections and
        // casts. The geospatial rule gets supportsGeospatialFunction, so projections obey the same
        // capability checks as predicates. The cast rule uses the same write-mapping lookup as the
        // cast rules in the chain.
        this.projectFunctionRewriter = new ProjectFunctionRewriter(
                connectorExpressionRewriter,
                ImmutableSet.builder()
                        .add(new RewriteStringReverseFunction())
                        .add(new RewriteVectorDistanceFunction("euclidean_distance", "<->"))
                        .add(new RewriteVectorDistanceFunction("cosine_distance", "<=>"))
                        .add(new RewriteDotProductFunction())
                        .add(new RewriteGeospatialProjectionFunction(this::supportsGeospatialFunction))
                        .add(new RewriteCast((session, type) -> typeMappings.toWriteMapping(session, type).getDataType()))
                        .build());

        // Result type handle for the count rules: JDBC BIGINT named "bigint", with no column size,
        // decimal digits or other optional details.
        JdbcTypeHandle bigintTypeHandle = new JdbcTypeHandle(Types.BIGINT, Optional.of("bigint"), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
        // Generic aggregate rules, used only after implementExpressionAggregate has declined. The
        // geospatial aggregate rule receives two checks: the aggregate-level flag and the
        // per-function capability check. Sum gets toTypeHandle, so a decimal sum keeps the
        // precision and scale Trino declares.
        this.aggregateFunctionRewriter = new AggregateFunctionRewriter(
                connectorExpressionRewriter,
                ImmutableSet.builder()
                        .add(new ImplementCountAll(bigintTypeHandle))
                        .add(new GreengageImplementMinMax())
                        .add(new ImplementCount(bigintTypeHandle))
                        .add(new GreengageImplementCountDistinct(bigintTypeHandle))
                        .add(new GreengageImplementGeospatialAggregate(this::isGeospatialAggregatePushdownSupported, this::supportsGeospatialFunction))
                        .add(new ImplementSum(GreengagePushdown::toTypeHandle))
                        .add(new ImplementAvgFloatingPoint())
                        .add(new ImplementAvgDecimal())
                        .add(new ImplementAvgBigint())
                        .add(new ImplementStddevSamp())
                        .add(new ImplementStddevPop())
                        .add(new ImplementVarianceSamp())
                        .add(new ImplementVariancePop())
                        .add(new ImplementCovarianceSamp())
                        .add(new ImplementCovariancePop())
                        .add(new ImplementCorr())
                        .add(new ImplementRegrIntercept())
                        .add(new ImplementRegrSlope())
                        .build());
    }

    /**
     * Returns true, meaning pushdown is allowed, only when no grouping column across all grouping
     * sets is char or varchar. Empty grouping sets give true. For example, [[a bigint], [b
     * varchar]] gives false. Every handle must be a JdbcColumnHandle, or the cast throws.
     */
    private static boolean preventTextualTypeAggregationPushdown(List<List<ColumnHandle>> groupingSets)
    {
        // Remote database can be case insensitive.
        return groupingSets.stream()
                .flatMap(List::stream)
                .map(JdbcColumnHandle.class::cast)
                .map(JdbcColumnHandle::getColumnType)
                .noneMatch(type -> type instanceof VarcharType || type instanceof CharType);
    }

    /**
     * Always returns a present handle, which is why callers may use orElseThrow. decimal(38, 2)
     * maps to NUMERIC named "decimal" with precision 38 and scale 2.
     */
    private static Optional<JdbcTypeHandle> toTypeHandle(DecimalType decimalType)
    {
        return Optional.of(new JdbcTypeHandle(
                Types.NUMERIC,
                Optional.of("decimal"),
                Optional.of(decimalType.getPrecision()),
                Optional.of(decimalType.getScale()),
                Optional.empty(),
                Optional.empty()));
    }

    /**
     * Lowercases with the default locale before the lookup, so "ST_Union" matches "st_union". Only
     * names in GEOSPATIAL_FUNCTION_NAMES count.
     */
    private static boolean isGeospatialFunctionName(String functionName)
    {
        return GEOSPATIAL_FUNCTION_NAMES.contains(functionName.toLowerCase());
    }

    /**
     * Pushes down sum or avg over the product of two columns, which the generic rules do not
     * cover. The aggregate must have one argument, no modifiers and a decimal output. The argument
     * must be a decimal multiply whose operands are direct columns or integer columns cast to
     * decimal. For example, with output decimal(38, 2), sum(price * CAST(qty AS decimal(19, 0)))
     * renders as CAST(sum("price" * CAST("qty" AS decimal(19, 0))) AS decimal(38, 2)). The outer
     * CAST makes the remote result match the type Trino expects.
     */
    private Optional<JdbcExpression> implementExpressionAggregate(
            AggregateFunction aggregate,
            Map<String, ColumnHandle> assignments)
    {
        // Locale.ENGLISH keeps the lowercasing independent of the JVM default locale. Every other
        // name returns empty here, which lets the generic rewriter handle it.
        String functionName = aggregate.getFunctionName().toLowerCase(Locale.ENGLISH);
        if (!functionName.equals("sum") && !functionName.equals("avg")) {
            return Optional.empty();
        }

        // Modifiers are checked before the argument shape, so the debug log names the modifier
        // rather than a shape failure.
        Optional<String> unsupportedModifier = unsupportedAggregateModifier(aggregate);
        if (unsupportedModifier.isPresent()) {
            log.debug("Skipping %s aggregate expression pushdown: %s", functionName, unsupportedModifier.get());
            return Optional.empty();
        }

        // resultType is bound only when the output is decimal. Because the condition is negated,
        // it is in scope below only for one-argument decimal aggregates.
        if (aggregate.getArguments().size() != 1 || !(aggregate.getOutputType() instanceof DecimalType resultType)) {
            log.debug("Skipping %s aggregate expression pushdown: unsupported aggregate shape", functionName);
            return Optional.empty();
        }

        // Any failure carries a reason string for the log. If no reason is present, a generic
        // fallback text is logged instead.
        AggregateExpressionRewrite argument = rewriteSafeDecimalMultiply(aggregate.getArguments().getFirst(), assignments);
        if (argument.expression().isEmpty()) {
            log.debug("Skipping %s aggregate expression pushdown: %s", functionName, argument.failureReason().orElse("unsupported argument expression"));
            return Optional.empty();
        }

        // Never throws, because toTypeHandle always returns a present value.
        JdbcTypeHandle resultTypeHandle = toTypeHandle(resultType).orElseThrow();
        log.debug("Pushing down %s aggregate over safe numeric expression", functionName);
        // The function name is the lowercased "sum" or "avg", and the precision and scale come
        // from the Trino output type. The parameters come from the argument, which builds them as
        // an empty list, so the SQL needs no bind values.
        return Optional.of(new JdbcExpression(
                "CAST(%s(%s) AS decimal(%s, %s))".formatted(
                        functionName,
                        argument.expression().orElseThrow().expression(),
                        resultType.getPrecision(),
                        resultType.getScale()),
                argument.expression().orElseThrow().parameters(),
                resultTypeHandle));
    }

    /**
     * Checks ORDER BY, then DISTINCT, then FILTER, and reports only the first one found. Empty
     * means none is present.
     */
    private static Optional<String> unsupportedAggregateModifier(AggregateFunction aggregate)
    {
        if (!aggregate.getSortItems().isEmpty()) {
            return Optional.of("ORDER BY is not supported for expression aggregates");
        }
        if (aggregate.isDistinct()) {
            return Optional.of("DISTINCT is not supported for expression aggregates");
        }
        if (aggregate.getFilter().isPresent()) {
            return Optional.of("FILTER is not supported for expression aggregates");
        }
        return Optional.empty();
    }

    /**
     * Accepts exactly one shape: a two-argument decimal multiply whose operand types pass
     * isSupportedDecimalMultiply, and whose operands each rewrite to a column or an
     * integer-to-decimal cast. Nested expressions such as a * b * c fail, because one operand
     * would be another multiply call, which is neither a column nor a cast.
     */
    private AggregateExpressionRewrite rewriteSafeDecimalMultiply(ConnectorExpression expression, Map<String, ColumnHandle> assignments)
    {
        if (!(expression instanceof Call call)) {
            return AggregateExpressionRewrite.failure("argument is not a safe multiply expression");
        }
        // Both spellings are accepted to match the $multiply and $operator$multiply rules in the
        // rewriter chain.
        String functionName = call.getFunctionName().getName().toLowerCase(Locale.ENGLISH);
        if (!functionName.equals("$multiply") && !functionName.equals("$operator$multiply")) {
            return AggregateExpressionRewrite.failure("argument is not a safe multiply expression");
        }
        // The decimal result is required because implementExpressionAggregate only deals in
        // decimal output types.
        if (call.getArguments().size() != 2 || !(call.getType() instanceof DecimalType)) {
            return AggregateExpressionRewrite.failure("multiply expression does not produce decimal result");
        }

        ConnectorExpression leftExpression = call.getArguments().get(0);
        ConnectorExpression rightExpression = call.getArguments().get(1);
        // The types are checked before any operand is rewritten. A double or varchar operand is
        // therefore rejected even if it is a plain column.
        if (!isSupportedDecimalMultiply(leftExpression.getType(), rightExpression.getType())) {
            return AggregateExpressionRewrite.failure("multiply operand types are not limited to decimal/integer");
        }

        // Failures are prefixed with the operand side, giving reasons such as "left multiply
        // operand is not a direct table scan column assignment".
        AggregateExpressionRewrite left = rewriteSafeMultiplyOperand(leftExpression, assignments);
        if (left.expression().isEmpty()) {
            return AggregateExpressionRewrite.failure("left multiply operand %s".formatted(left.failureReason().orElse("is unsupported")));
        }
        AggregateExpressionRewrite right = rewriteSafeMultiplyOperand(rightExpression, assignments);
        if (right.expression().isEmpty()) {
            return AggregateExpressionRewrite.failure("right multiply operand %s".formatted(right.failureReason().orElse("is unsupported")));
        }

        // Only quoted column names and cast text go into the SQL, so the parameter list stays
        // empty.
        return AggregateExpressionRewrite.success(new ParameterizedExpression(
                "%s * %s".formatted(left.expression().orElseThrow().expression(), right.expression().orElseThrow().expression()),
                List.of()));
    }

    /**
     * A bare variable becomes a quoted column. Anything else must be a cast of an integer column
     * to decimal.
     */
    private AggregateExpressionRewrite rewriteSafeMultiplyOperand(ConnectorExpression expression, Map<String, ColumnHandle> assignments)
    {
        if (expression instanceof Variable variable) {
            return rewriteColumnReference(variable, assignments);
        }
        return rewriteSafeIntegerToDecimalCast(expression, assignments);
    }

    /**
     * A missing assignment yields null, which fails the instanceof test. So both unknown variables
     * and non-JDBC handles end up in the failure branch.
     */
    private AggregateExpressionRewrite rewriteColumnReference(Variable variable, Map<String, ColumnHandle> assignments)
    {
        ColumnHandle handle = assignments.get(variable.getName());
        if (handle instanceof JdbcColumnHandle column) {
            return AggregateExpressionRewrite.success(new ParameterizedExpression(quote.apply(column.getColumnName()), List.of()));
        }
        return AggregateExpressionRewrite.failure("is not a direct table scan column assignment");
    }

    /**
     * Matches only CAST(column AS decimal) where the column's base type is an integer type. The
     * cast is kept, so two integer columns multiply as decimals remotely. The outer CAST in
     * implementExpressionAggregate fixes the final result type.
     */
    private AggregateExpressionRewrite rewriteSafeIntegerToDecimalCast(ConnectorExpression expression, Map<String, ColumnHandle> assignments)
    {
        // All six conditions must hold. The cast must be the standard CAST function with one
        // argument and a decimal target, and that argument must be a variable whose base type is
        // tinyint, smallint, integer or bigint.
        if (!(expression instanceof Call cast)
                || !cast.getFunctionName().equals(StandardFunctions.CAST_FUNCTION_NAME)
                || cast.getArguments().size() != 1
                || !(cast.getType() instanceof DecimalType decimalType)
                || !(cast.getArguments().get(0) instanceof Variable variable)
                || !INTEGER_TYPE_NAMES.contains(variable.getType().getBaseName())) {
            return AggregateExpressionRewrite.failure("is not a supported column or integer-to-decimal cast");
        }
        // A column failure is returned unchanged, so its reason text reaches the caller as is.
        AggregateExpressionRewrite column = rewriteColumnReference(variable, assignments);
        return column.expression().isEmpty() ? column : AggregateExpressionRewrite.success(new ParameterizedExpression(
                "CAST(%s AS decimal(%s, %s))".formatted(column.expression().orElseThrow().expression(), decimalType.getPrecision(), decimalType.getScale()),
                List.of()));
    }

    /**
     * For example, decimal * bigint passes. bigint * bigint fails because neither side is decimal.
     * decimal * double fails because double is neither decimal nor integer.
     */
    private static boolean isSupportedDecimalMultiply(Type left, Type right)
    {
        // At least one operand must be decimal; the other may be decimal or integer
        boolean leftDecimal = left instanceof DecimalType;
        boolean rightDecimal = right instanceof DecimalType;
        return (leftDecimal || rightDecimal) && isDecimalOrInteger(left) && isDecimalOrInteger(right);
    }

    /**
     * Decimal is matched by class, because its base name carries no precision. Integer types are
     * matched by base name against INTEGER_TYPE_NAMES.
     */
    private static boolean isDecimalOrInteger(Type type)
    {
        return type instanceof DecimalType || INTEGER_TYPE_NAMES.contains(type.getBaseName());
    }

    /**
     * True only when all three hold: the join strategy is AUTOMATIC, the effective read mode is
     * not JDBC, and scan parallelism is SEGMENTS. Any other strategy still goes on to the
     * cost-aware join path.
     */
    private static boolean shouldSkipAutomaticJoinPushdownForSegmentRead(ConnectorSession session)
    {
        return JdbcJoinPushdownSessionProperties.getJoinPushdownStrategy(session) == JoinPushdownStrategy.AUTOMATIC
                && GreengageDbSessionProperties.getEffectiveReadMode(session) != GreengageDbConfig.ReadMode.JDBC
                && GreengageDbSessionProperties.getEffectiveScanParallelism(session) == GreengageDbConfig.ScanParallelism.SEGMENTS;
    }

    /**
     * The two factories set exactly one of the two fields. Callers test expression().isEmpty() and
     * read failureReason() only on failure.
     */
    private record AggregateExpressionRewrite(Optional<ParameterizedExpression> expression, Optional<String> failureReason)
    {
        private static AggregateExpressionRewrite success(ParameterizedExpression expression)
        {
            return new AggregateExpressionRewrite(Optional.of(expression), Optional.empty());
        }

        private static AggregateExpressionRewrite failure(String reason)
        {
            return new AggregateExpressionRewrite(Optional.empty(), Optional.of(reason));
        }
    }

    /**
     * The order of steps matters. Geospatial aggregates are rejected first when disabled, so
     * neither later path can render them. The decimal-multiply path runs before the generic rules,
     * so sum or avg over a product gets the CAST form. When that path declines, the generic rules
     * still get a chance.
     */
    public Optional<JdbcExpression> implementAggregation(ConnectorSession session, AggregateFunction aggregate, Map<String, ColumnHandle> assignments)
    {
        // The check goes by name before any signature resolution. When aggregate geospatial
        // pushdown is off, these names are rejected even if a generic rule could match them.
        if (isGeospatialFunctionName(aggregate.getFunctionName()) && !isGeospatialAggregatePushdownSupported(session)) {
            return Optional.empty();
        }
        Optional<JdbcExpression> expressionAggregate = implementExpressionAggregate(aggregate, assignments);
        if (expressionAggregate.isPresent()) {
            return expressionAggregate;
        }
        return aggregateFunctionRewriter.rewrite(session, aggregate, assignments);
    }

    /**
     * With collate pushdown on, this returns true for any grouping. Otherwise it returns true only
     * when no grouping column is char or varchar.
     */
    public boolean supportsAggregationPushdown(ConnectorSession session, List<List<ColumnHandle>> groupingSets)
    {
        // Even if the target system is case insensitive, it's still safe to push down aggregation on character types
        // when the pushdown collation is enabled.
        if (GreengageDbSessionProperties.isEnableStringPushdownWithCollate(session)) {
            return true;
        }
        return preventTextualTypeAggregationPushdown(groupingSets);
    }

    /**
     * Returns empty when no rule matches, including rules whose session gate is off for this
     * session.
     */
    public Optional<ParameterizedExpression> convertPredicate(ConnectorSession session, ConnectorExpression expression, Map<String, ColumnHandle> assignments)
    {
        return connectorExpressionRewriter.rewrite(session, expression, assignments);
    }

    /**
     * Uses the projection-only rules built in the constructor, which fall back on the shared
     * expression rewriter.
     */
    public Optional<JdbcExpression> convertProjection(
            ConnectorSession session,
            JdbcTableHandle handle,
            ConnectorExpression expression,
            Map<String, ColumnHandle> assignments)
    {
        return projectFunctionRewriter.rewrite(session, handle, expression, assignments);
    }

    /**
     * An empty sort order gives true, and non-string sort columns never block top-N. A char or
     * varchar column blocks it unless the column is collatable and collate pushdown is on. This
     * keeps the remote ORDER BY from sorting strings under a different collation.
     */
    public boolean supportsTopN(ConnectorSession session, JdbcTableHandle handle, List<JdbcSortItem> sortOrder)
    {
        for (JdbcSortItem sortItem : sortOrder) {
            Type sortItemType = sortItem.column().getColumnType();
            if ((sortItemType instanceof CharType || sortItemType instanceof VarcharType) &&
                    (!isCollatable.test(sortItem.column()) || !GreengageDbSessionProperties.isEnableStringPushdownWithCollate(session))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each sort item renders as column, optional COLLATE "C", direction and an explicit NULLS
     * clause, and the items are joined with commas. The quote argument is used here, not the
     * field. For example, name ascending with nulls last (collatable) and id descending with nulls
     * first (not collatable), at limit 10, gives: query ORDER BY "name" COLLATE "C" ASC NULLS
     * LAST, "id"  DESC NULLS FIRST LIMIT 10.
     */
    public Optional<BaseJdbcClient.TopNFunction> topNFunction(Function<String, String> quote)
    {
        return Optional.of((query, sortItems, limit) -> {
            String orderBy = sortItems.stream()
                    .map(sortItem -> {
                        String ordering = sortItem.sortOrder().isAscending() ? "ASC" : "DESC";
                        String nullsHandling = sortItem.sortOrder().isNullsFirst() ? "NULLS FIRST" : "NULLS LAST";
                        // When a column is not collatable this stays empty, which leaves two
                        // spaces between the column and the direction in the output.
                        String collation = "";
                        if (isCollatable.test(sortItem.column())) {
                            collation = "COLLATE \"C\"";
                        }
                        return "%s %s %s %s".formatted(quote.apply(sortItem.column().getColumnName()), collation, ordering, nullsHandling);
                    })
                    .collect(Collectors.joining(", "));
            // The limit is formatted with %d, so it is always rendered as a plain integer literal.
            return "%s ORDER BY %s LIMIT %d".formatted(query, orderBy, limit);
        });
    }

    /**
     * Appends the limit to the query text. For example, "SELECT a FROM t" with limit 5 becomes
     * "SELECT a FROM t LIMIT 5".
     */
    public Optional<BiFunction<String, Long, String>> limitFunction()
    {
        return Optional.of((sql, limit) -> sql + " LIMIT " + limit);
    }

    /**
     * Declines FULL OUTER joins. It also declines automatic joins when segment reads are active.
     * Every other case goes to the cost-aware helper, which uses the statistics to decide whether
     * to call defaultJoin.
     */
    public Optional<PreparedQuery> implementJoin(
            ConnectorSession session,
            JoinType joinType,
            PreparedQuery leftSource,
            Map<JdbcColumnHandle, String> leftProjections,
            PreparedQuery rightSource,
            Map<JdbcColumnHandle, String> rightProjections,
            List<ParameterizedExpression> joinConditions,
            JoinStatistics statistics,
            JoinFallback defaultJoin)
    {
        // Returning empty leaves the join to Trino.
        if (joinType == JoinType.FULL_OUTER) {
            return Optional.empty();
        }
        if (shouldSkipAutomaticJoinPushdownForSegmentRead(session)) {
            // A generated join query would force the JDBC single-split read path.
            // Preserve scanParallelism=segments by leaving the join execution to Trino.
            logAutomaticJoinPushdownSkippedForSegmentRead(session);
            return Optional.empty();
        }
        // defaultJoin::apply adapts JoinFallback to the helper's functional type, so the default
        // join query is built only if the helper calls it.
        return JdbcJoinPushdownUtil.implementJoinCostAware(
                session,
                joinType,
                leftSource,
                rightSource,
                statistics,
                defaultJoin::apply);
    }

    /**
     * Makes the same decisions as implementJoin, for callers that pass JdbcJoinCondition lists and
     * assignment maps.
     */
    public Optional<PreparedQuery> legacyImplementJoin(
            ConnectorSession session,
            JoinType joinType,
            PreparedQuery leftSource,
            PreparedQuery rightSource,
            List<JdbcJoinCondition> joinConditions,
            Map<JdbcColumnHandle, String> rightAssignments,
            Map<JdbcColumnHandle, String> leftAssignments,
            JoinStatistics statistics,
            JoinFallback defaultJoin)
    {
        if (joinType == JoinType.FULL_OUTER) {
            return Optional.empty();
        }
        if (shouldSkipAutomaticJoinPushdownForSegmentRead(session)) {
            // Same rationale as implementJoin(...): preserve segment reads instead of a generated JDBC join query.
            logAutomaticJoinPushdownSkippedForSegmentRead(session);
            return Optional.empty();
        }
        return JdbcJoinPushdownUtil.implementJoinCostAware(
                session,
                joinType,
                leftSource,
                rightSource,
                statistics,
                defaultJoin::apply);
    }

    /**
     * Logs the effective read mode and scan parallelism that caused the skip.
     */
    private static void logAutomaticJoinPushdownSkippedForSegmentRead(ConnectorSession session)
    {
        log.debug(
                "Skipping automatic join pushdown: segment read path would be lost because generated query relation forces JDBC single-split read path (readMode=%s, scanParallelism=%s)",
                GreengageDbSessionProperties.getEffectiveReadMode(session),
                GreengageDbSessionProperties.getEffectiveScanParallelism(session));
    }

    /**
     * If either side is char or varchar, equality, inequality and IS NOT DISTINCT FROM are
     * allowed. Ordering comparisons are allowed only with collate pushdown on. Conditions with no
     * string side always pass. The switch covers every operator constant with no default, so
     * adding an operator to the enum requires extending it.
     */
    public boolean isSupportedJoinCondition(ConnectorSession session, JdbcJoinCondition joinCondition)
    {
        boolean isVarchar = Stream.of(joinCondition.getLeftColumn(), joinCondition.getRightColumn())
                .map(JdbcColumnHandle::getColumnType)
                .anyMatch(type -> type instanceof CharType || type instanceof VarcharType);
        if (isVarchar) {
            return switch (joinCondition.getOperator()) {
                case EQUAL, NOT_EQUAL, IDENTICAL -> true;
                case LESS_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL -> GreengageDbSessionProperties.isEnableStringPushdownWithCollate(session);
            };
        }
        return true;
    }

    /**
     * Checks if geospatial pushdown is enabled and PostGIS is installed.
     */
    public boolean isGeospatialPushdownSupported(ConnectorSession session)
    {
        // The session flag is checked first, so the capabilities provider is consulted only when
        // geospatial pushdown is enabled.
        if (!GreengageDbSessionProperties.isGeospatialPushdownEnabled(session)) {
            return false;
        }
        return geospatialCapabilitiesProvider.get(session).postgisInstalled();
    }

    /**
     * Requires both the aggregate-specific flag and the general geospatial support below. Turning
     * off either one disables geospatial aggregate pushdown.
     */
    public boolean isGeospatialAggregatePushdownSupported(ConnectorSession session)
    {
        if (!GreengageDbSessionProperties.isGeospatialAggregatePushdownEnabled(session)) {
            return false;
        }
        return isGeospatialPushdownSupported(session);
    }

    /**
     * Checks if geography type pushdown is enabled.
     */
    public boolean isGeographyEnabled(ConnectorSession session)
    {
        // Checks the geography session flag, then asks the capabilities provider whether the
        // geospatial extension is installed. It does not consult the general geospatial pushdown
        // flag.
        if (!GreengageDbSessionProperties.isGeographyEnabled(session)) {
            return false;
        }
        return geospatialCapabilitiesProvider.get(session).postgisInstalled();
    }

    /**
     * Checks if a geospatial function signature has required capabilities available.
     */
    public boolean supportsGeospatialFunction(ConnectorSession session, String functionSignature)
    {
        // Three checks run in order: general geospatial support, then geography support if the
        // signature mentions geography, then the provider's lookup of the exact signature. For
        // example, "st_contains(geometry,geometry)" skips the geography step.
        if (!isGeospatialPushdownSupported(session)) {
            return false;
        }
        // Matches on the substring "geography", so any signature with a geography argument also
        // needs the geography flag.
        if (functionSignature.contains("geography") && !isGeographyEnabled(session)) {
            return false;
        }
        return geospatialCapabilitiesProvider.get(session).supportsFunction(functionSignature);
    }

    /**
     * Supplies the join query Trino would have built by default. It is called only if the
     * cost-aware join helper decides to push the join down.
     */
    @FunctionalInterface
    public interface JoinFallback
    {
        Optional<PreparedQuery> apply();
    }
}
