/*
 * Builds a single expression rewriter that turns Trino filter and projection expressions into
 * parameterized SQL for the database. create starts from the JDBC builder's standard rules and
 * adds the IN rule plus two custom rules, one for constants and one for substring. It then names
 * the type classes that the patterns refer to and registers mappings from patterns to SQL
 * templates. A mapping that follows when applies only while its session predicate holds.
 * RewriteLiteral binds constants as query parameters instead of splicing them into the SQL text.
 */
package io.trino.plugin.adb.connector.query;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.trino.matching.Captures;
import io.trino.matching.Pattern;
import io.trino.plugin.adb.connector.AdbPushdownSessionProperties;
import io.trino.plugin.adb.connector.AdbSessionProperties;
import io.trino.plugin.base.expression.ConnectorExpressionRewriter;
import io.trino.plugin.base.expression.ConnectorExpressionRule;
import io.trino.plugin.jdbc.QueryParameter;
import io.trino.plugin.jdbc.expression.JdbcConnectorExpressionRewriterBuilder;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.plugin.jdbc.expression.RewriteIn;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.expression.Call;
import io.trino.spi.expression.ConnectorExpression;
import io.trino.spi.expression.Constant;
import io.trino.spi.expression.FunctionName;
import io.trino.spi.type.CharType;
import io.trino.spi.type.TimeType;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.TimestampWithTimeZoneType;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarcharType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import static io.trino.plugin.base.expression.ConnectorExpressionPatterns.call;
import static io.trino.plugin.base.expression.ConnectorExpressionPatterns.constant;
import static io.trino.plugin.base.expression.ConnectorExpressionPatterns.functionName;
import static io.trino.plugin.base.expression.ConnectorExpressionPatterns.type;
import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.BooleanType.BOOLEAN;
import static io.trino.spi.type.DateType.DATE;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.RealType.REAL;
import static java.lang.String.format;

/**
 * Translates filter and projection expressions to the database's SQL. Beyond variables, string
 * and exact numeric constants, AND, OR, IN, IS NULL, NOT and comparisons of numbers, each kind of
 * expression is translated only while its pushdown session property is on.
 */
public final class AdbExpressionRewriter
{
    /**
     * Keys are Trino's internal operator names. This one table drives the numeric, datetime and
     * string comparison rules below.
     */
    private static final Map<String, String> COMPARISONS = ImmutableMap.<String, String>builder()
            .put("$equal", "=")
            .put("$not_equal", "<>")
            .put("$is_distinct_from", "IS DISTINCT FROM")
            .put("$less_than", "<")
            .put("$less_than_or_equal", "<=")
            .put("$greater_than", ">")
            .put("$greater_than_or_equal", ">=")
            .buildOrThrow();
    /**
     * Each of these is mapped for decimal operands and for floating point operands, and each of
     * those two has its own session switch.
     */
    private static final Map<String, String> ARITHMETICS = ImmutableMap.of("$add", "+", "$subtract", "-", "$multiply", "*");
    /**
     * Trino's date and time field functions and the database's date_part fields with the same
     * meaning (ISO weeks and days of week on both sides).
     */
    private static final Map<String, String> DATE_PARTS = ImmutableMap.<String, String>builder()
            .put("year", "year")
            .put("quarter", "quarter")
            .put("month", "month")
            .put("week", "week")
            .put("day", "day")
            .put("day_of_week", "isodow")
            .put("day_of_year", "doy")
            .put("hour", "hour")
            .put("minute", "minute")
            .buildOrThrow();

    /**
     * Base name of Trino's day to second interval type. The literal rule matches constant types
     * against it, and it is the only member of the interval_type class.
     */
    private static final String INTERVAL_DAY_TO_SECOND = "interval day to second";

    private AdbExpressionRewriter() {}

    /**
     * identifierQuote is passed to the standard rules, which use it to quote column names.
     */
    public static ConnectorExpressionRewriter<ParameterizedExpression> create(Function<String, String> identifierQuote)
    {
        // Type class names stand for sets of Trino base names inside the patterns: left:
        // numeric_type matches an integer or a double. local_datetime_type leaves out time and
        // zoned timestamps.
        JdbcConnectorExpressionRewriterBuilder builder = JdbcConnectorExpressionRewriterBuilder.newBuilder()
                .addStandardRules(identifierQuote)
                .add(new RewriteIn())
                .add(new RewriteLiteral())
                .add(new RewriteSubstring())
                .withTypeClass("numeric_type", ImmutableSet.of("tinyint", "smallint", "integer", "bigint", "decimal", "real", "double"))
                .withTypeClass("integer_type", ImmutableSet.of("tinyint", "smallint", "integer", "bigint"))
                .withTypeClass("floating_type", ImmutableSet.of("real", "double"))
                .withTypeClass("string_type", ImmutableSet.of("char", "varchar"))
                .withTypeClass("datetime_type", ImmutableSet.of("date", "time", "timestamp", "timestamp with time zone"))
                .withTypeClass("timestamp_type", ImmutableSet.of("timestamp", "timestamp with time zone"))
                .withTypeClass("local_datetime_type", ImmutableSet.of("date", "timestamp"))
                .withTypeClass("interval_type", ImmutableSet.of(INTERVAL_DAY_TO_SECOND))
                .map("$is_null(value)").to("value IS NULL")
                .map("$not(value: boolean)").to("NOT value");

        // In each chain the first mapping has no when, so numeric comparisons are always
        // translated, while the datetime mapping needs the datetime comparison switch. For
        // example, $less_than on two bigints becomes left < right.
        COMPARISONS.forEach((function, operator) -> builder
                .map(format("%s(left: numeric_type, right: numeric_type)", function)).to("left " + operator + " right")
                .when(AdbPushdownSessionProperties::isPushdownDatetimeComparison)
                .map(format("%s(left: datetime_type, right: datetime_type)", function)).to("left " + operator + " right"));
        // Equality does not depend on collation; ordering does, so ranges of strings compare in
        // code point order, as Trino does, and only when the session allows it.
        for (String function : ImmutableList.of("$equal", "$not_equal", "$is_distinct_from")) {
            // Equality on strings is always translated with the plain operator and has no switch.
            builder.map(format("%s(left: string_type, right: string_type)", function)).to("left " + COMPARISONS.get(function) + " right");
        }
        for (String function : ImmutableList.of("$less_than", "$less_than_or_equal", "$greater_than", "$greater_than_or_equal")) {
            // Ordering of strings needs the collate switch and compares under the C collation, so
            // $less_than(a, b) becomes a COLLATE "C" < b COLLATE "C".
            builder.when(AdbSessionProperties::isEnableStringPushdownWithCollate)
                    .map(format("%s(left: string_type, right: string_type)", function))
                    .to(format("left COLLATE \"C\" %s right COLLATE \"C\"", COMPARISONS.get(function)));
        }

        // Division is left out: the database fails on a division by zero where Trino does not.
        ARITHMETICS.forEach((function, operator) -> builder
                .when(AdbPushdownSessionProperties::isPushdownDecimalArithmetics)
                .map(format("%s(left: decimal, right: decimal)", function)).to("left " + operator + " right")
                .when(AdbPushdownSessionProperties::isPushdownDoubleArithmetics)
                .map(format("%s(left: floating_type, right: floating_type)", function)).to("left " + operator + " right"));
        // Negation uses the same decimal and floating point switches as the arithmetic above. A
        // timestamp plus or minus a day to second interval needs the datetime arithmetic switch. A
        // constant interval operand reaches the SQL through RewriteLiteral, as a parameter times
        // one millisecond.
        builder.when(AdbPushdownSessionProperties::isPushdownDecimalArithmetics).map("$negate(value: decimal)").to("-value")
                .when(AdbPushdownSessionProperties::isPushdownDoubleArithmetics).map("$negate(value: floating_type)").to("-value")
                .when(AdbPushdownSessionProperties::isPushdownDatetimeArithmetics).map("$add(left: timestamp_type, right: interval_type)").to("left + right")
                .when(AdbPushdownSessionProperties::isPushdownDatetimeArithmetics).map("$subtract(left: timestamp_type, right: interval_type)").to("left - right");

        // Casts between numbers; a cast from a floating point number to an integer rounds halves
        // differently on the two sides, so it is left out.
        builder.when(AdbPushdownSessionProperties::isPushdownFunctionCast).map("$cast(value: integer_type): bigint").to("CAST(value AS bigint)")
                .when(AdbPushdownSessionProperties::isPushdownFunctionCast).map("$cast(value: integer_type): integer").to("CAST(value AS integer)")
                .when(AdbPushdownSessionProperties::isPushdownFunctionCast).map("$cast(value: numeric_type): double").to("CAST(value AS double precision)")
                .when(AdbPushdownSessionProperties::isPushdownFunctionCast).map("$cast(value: numeric_type): real").to("CAST(value AS real)")
                .when(AdbPushdownSessionProperties::isPushdownFunctionCast).map("$cast(value: integer_type): decimal(p, s)").to("CAST(value AS decimal(p, s))")
                .when(AdbPushdownSessionProperties::isPushdownFunctionCast).map("$cast(value: decimal): decimal(p, s)").to("CAST(value AS decimal(p, s))");

        // Fields of values without a time zone only: with one, the database would take the
        // fields in its session time zone.
        DATE_PARTS.forEach((function, field) -> builder
                .when(AdbPushdownSessionProperties::isPushdownFunctionDatePart)
                .map(format("%s(value: local_datetime_type)", function)).to(format("CAST(date_part('%s', value) AS bigint)", field)));

        // Without ESCAPE, Trino has no escape character while the database has the backslash.
        builder.when(AdbPushdownSessionProperties::isPushdownFunctionLike).map("$like(value: varchar, pattern: varchar): boolean").to("value LIKE pattern ESCAPE ''")
                .when(AdbPushdownSessionProperties::isPushdownFunctionLike).map("$like(value: varchar, pattern: varchar, escape: varchar(1)): boolean").to("value LIKE pattern ESCAPE escape")
                .when(AdbPushdownSessionProperties::isPushdownFunctionUpper).map("upper(value: varchar)").to("upper(value)")
                .when(AdbPushdownSessionProperties::isPushdownFunctionLower).map("lower(value: varchar)").to("lower(value)");
        // One rewriter serves every session. Each when predicate is checked against the session of
        // the expression being rewritten, so a changed session property changes what is pushed
        // down without building a new rewriter.
        return builder.build();
    }

    /**
     * Boolean, char, real and double constants and NULL, as parameters, with the literals
     * switch; dates, times, timestamps and day to second intervals with the date and time
     * switches.
     */
    private static class RewriteLiteral
            implements ConnectorExpressionRule<Constant, ParameterizedExpression>
    {
        @Override
        public Pattern<Constant> getPattern()
        {
            // Matches every constant; rewrite decides which ones this rule takes.
            return constant();
        }

        @Override
        public Optional<ParameterizedExpression> rewrite(Constant constant, Captures captures, RewriteContext<ParameterizedExpression> context)
        {
            ConnectorSession session = context.getSession();
            Type type = constant.getType();
            // Date, time and interval constants are needed both by datetime comparison and by
            // datetime arithmetic, so either switch enables them.
            boolean datetime = AdbPushdownSessionProperties.isPushdownDatetimeComparison(session) || AdbPushdownSessionProperties.isPushdownDatetimeArithmetics(session);
            // A NULL interval skips this branch and is handled as a NULL below. For example, a one
            // second interval holds 1000, becomes ? * INTERVAL '1 millisecond', and 1000 is bound
            // as a bigint.
            if (type.getBaseName().equals(INTERVAL_DAY_TO_SECOND) && constant.getValue() != null && datetime) {
                // the interval's value is in milliseconds
                return Optional.of(new ParameterizedExpression("? * INTERVAL '1 millisecond'", ImmutableList.of(new QueryParameter(BIGINT, Optional.of(constant.getValue())))));
            }
            // Any NULL counts as a literal, whatever its type. Single-instance types are compared
            // by identity, while the parametric char, time and timestamp types are matched by
            // class.
            boolean literal = constant.getValue() == null || type == BOOLEAN || type instanceof CharType || type == REAL || type == DOUBLE;
            boolean datetimeLiteral = type == DATE || type instanceof TimeType || type instanceof TimestampType || type instanceof TimestampWithTimeZoneType;
            if ((literal && AdbPushdownSessionProperties.isPushdownLiterals(session)) || (datetimeLiteral && datetime)) {
                // The value is bound with its own Trino type as the parameter type, and
                // Optional.ofNullable turns a NULL into an empty value.
                return Optional.of(new ParameterizedExpression("?", ImmutableList.of(new QueryParameter(type, Optional.ofNullable(constant.getValue())))));
            }
            // Any other constant, such as a varchar or an exact number, gets no translation from
            // this rule.
            return Optional.empty();
        }
    }

    /**
     * substring with a positive start and length given as constants, where the database's substr
     * gives what Trino gives.
     */
    private static class RewriteSubstring
            implements ConnectorExpressionRule<Call, ParameterizedExpression>
    {
        /**
         * Checks only the function name and a varchar result; the number and kind of arguments are
         * checked in rewrite.
         */
        private static final Pattern<Call> PATTERN = call()
                .with(functionName().equalTo(new FunctionName("substring")))
                .with(type().matching(VarcharType.class::isInstance));

        @Override
        public boolean isEnabled(ConnectorSession session)
        {
            // The whole rule stays off unless the substring switch is on.
            return AdbPushdownSessionProperties.isPushdownFunctionSubstring(session);
        }

        @Override
        public Pattern<Call> getPattern()
        {
            return PATTERN;
        }

        @Override
        public Optional<ParameterizedExpression> rewrite(Call call, Captures captures, RewriteContext<ParameterizedExpression> context)
        {
            List<ConnectorExpression> arguments = call.getArguments();
            StringBuilder bounds = new StringBuilder();
            // Every argument after the string must be a positive bigint constant. substring(s, 0),
            // or a column used as the start, gives no translation.
            for (ConnectorExpression bound : arguments.subList(1, arguments.size())) {
                if (!(bound instanceof Constant constant) || !(constant.getValue() instanceof Long value) || value <= 0) {
                    return Optional.empty();
                }
                // The bounds are written into the SQL text as numbers, not bound as parameters, so
                // substring(name, 2, 3) gives substr("name", 2, 3).
                bounds.append(", ").append(value);
            }
            // If the string argument itself cannot be translated, the call is not translated
            // either. Otherwise the argument's parameters are carried over unchanged.
            return context.defaultRewrite(arguments.getFirst())
                    .map(value -> new ParameterizedExpression(format("substr(%s%s)", value.expression(), bounds), value.parameters()));
        }
    }
}
