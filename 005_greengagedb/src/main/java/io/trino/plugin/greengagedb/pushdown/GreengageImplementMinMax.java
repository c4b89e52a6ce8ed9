/*
 * Rewrites min and max over one column into the same remote aggregate, and reads the result with
 * the column's own JDBC type handle. Char and varchar columns get the byte-ordered "C" collation,
 * so the remote result matches Trino's.
 */
package io.trino.plugin.greengagedb.pushdown;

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
 * min and max over a column. Character columns are compared under COLLATE "C" so that the remote
 * result follows Trino's byte ordering.
 */
public class GreengageImplementMinMax
        implements AggregateFunctionRule<JdbcExpression, ParameterizedExpression>
{
    /**
     * Captures the single column argument for rewrite.
     */
    private static final Capture<Variable> ARGUMENT = Capture.newCapture();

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
        // The assignment of a matched variable is expected to be a JdbcColumnHandle; the cast
        // throws otherwise.
        JdbcColumnHandle columnHandle = (JdbcColumnHandle) context.getAssignment(argument.getName());
        // The result is read with the column's own type handle.
        Verify.verify(columnHandle.getColumnType().equals(aggregateFunction.getOutputType()));

        // Stays empty for any type other than char and varchar, so those render as plain min(col)
        // or max(col).
        String collation = "";
        if (columnHandle.getColumnType() instanceof CharType || columnHandle.getColumnType() instanceof VarcharType) {
            collation = " COLLATE \"C\"";
        }
        // orElseThrow turns a failed argument rewrite into an error rather than a skipped
        // pushdown.
        ParameterizedExpression rewrittenArgument = context.rewriteExpression(argument).orElseThrow();
        // Example: max over a varchar column rendered as "name" gives max("name" COLLATE "C"),
        // while min over a bigint column "id" gives min("id").
        return Optional.of(new JdbcExpression(
                "%s(%s%s)".formatted(aggregateFunction.getFunctionName(), rewrittenArgument.expression(), collation),
                rewrittenArgument.parameters(),
                columnHandle.getJdbcTypeHandle()));
    }
}
