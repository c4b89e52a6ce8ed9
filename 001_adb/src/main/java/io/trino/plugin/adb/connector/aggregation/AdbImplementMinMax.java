/*
 * Pushes min and max of a single column down to the database. getPattern matches either name when
 * its one argument is a bare variable. rewrite looks up that column's handle and returns empty
 * unless either the Trino base type is in the ordered set or the driver's type name is a text
 * type. Otherwise it emits the same function over the rendered column, adding COLLATE "C" for char
 * and varchar columns. The result reuses the column's own JDBC type handle.
 */
package io.trino.plugin.adb.connector.aggregation;

import com.google.common.base.Verify;

import io.trino.matching.Capture;
import io.trino.matching.Captures;
import io.trino.matching.Pattern;
import io.trino.plugin.base.aggregation.AggregateFunctionPatterns;
import io.trino.plugin.base.aggregation.AggregateFunctionRule;
import io.trino.plugin.base.expression.ConnectorExpressionPatterns;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcExpression;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.spi.connector.AggregateFunction;
import io.trino.spi.expression.Variable;
import io.trino.spi.type.CharType;
import io.trino.spi.type.VarcharType;

import java.util.Optional;
import java.util.Set;

/**
 * Implementation of min and max
 */
public class AdbImplementMinMax
        implements AggregateFunctionRule<JdbcExpression, ParameterizedExpression>
{
    /**
     * Set when getPattern matches and read in rewrite to find the column.
     */
    private static final Capture<Variable> ARGUMENT = Capture.newCapture();
    /**
     * Checked against the Trino type's base name, so decimal(10,2) matches as "decimal", while
     * varchar is absent and must pass through TEXT_TYPES instead.
     */
    private static final Set<String> ORDERED_TYPES = Set.of("tinyint", "smallint", "integer", "bigint", "real", "double", "decimal", "date", "time", "timestamp", "timestamp with time zone");
    /**
     * Checked against the JDBC type name reported for the column, not against the Trino type; a
     * column with no name reads as "" and matches nothing.
     */
    private static final Set<String> TEXT_TYPES = Set.of("varchar", "text", "bpchar", "name");

    @Override
    public Pattern<AggregateFunction> getPattern()
    {
        return AggregateFunctionPatterns.basicAggregation()
                .with(AggregateFunctionPatterns.functionName().matching(Set.of("min", "max")::contains))
                .with(AggregateFunctionPatterns.singleArgument().matching(ConnectorExpressionPatterns.variable().capturedAs(ARGUMENT)));
    }

    @Override
    public Optional<JdbcExpression> rewrite(AggregateFunction aggregateFunction, Captures captures, RewriteContext<ParameterizedExpression> context)
    {
        Variable argument = captures.get(ARGUMENT);

        // The cast requires the assignment to be a JDBC column handle.
        JdbcColumnHandle columnHandle = (JdbcColumnHandle) context.getAssignment(argument.getName());

        // min and max return their input type, so a column type that differs from the output type
        // stops the rewrite with a VerifyException.
        Verify.verify(columnHandle.getColumnType().equals(aggregateFunction.getOutputType()));

        // The database has min and max of numbers, dates, times and text only; enums and money
        // read as varchar here but do not take a collation and order otherwise.
        boolean text = TEXT_TYPES.contains(columnHandle.getJdbcTypeHandle().jdbcTypeName().orElse(""));
        // Example: a column whose Trino type is varchar but whose JDBC type name is not in
        // TEXT_TYPES matches neither set and is not pushed down.
        if (!ORDERED_TYPES.contains(columnHandle.getColumnType().getBaseName()) && !text) {
            return Optional.empty();
        }

        String suffix = "";
        // Example: max over a varchar column rendered as "name" becomes max(name COLLATE "C"), so
        // the database compares the strings under the C collation.
        if (columnHandle.getColumnType() instanceof CharType || columnHandle.getColumnType() instanceof VarcharType) {
            suffix = " COLLATE \"C\"";
        }

        ParameterizedExpression rewrittenArgument = context.rewriteExpression(argument).orElseThrow();
        // The emitted function name is taken from the aggregate itself, and the pattern has
        // already limited it to min or max.
        return Optional.of(new JdbcExpression(
                String.format("%s(%s%s)", aggregateFunction.getFunctionName(), rewrittenArgument.expression(), suffix),
                rewrittenArgument.parameters(),
                columnHandle.getJdbcTypeHandle()));
    }
}
