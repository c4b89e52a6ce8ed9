/*
 * Pushes Trino's standard deviation and variance aggregates down to the database as SQL text. Each
 * subclass passes two names: the Trino function to match and the database function to emit.
 * getPattern matches a plain aggregation of that Trino name whose single argument is a bare column
 * variable. rewrite renders that column, casts it to double precision unless it is already real or
 * double, and wraps it in the database function. The result always carries a fixed double JDBC
 * type handle.
 */
package io.trino.plugin.adb.connector.aggregation;

import com.google.common.base.Verify;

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
import io.trino.spi.expression.Variable;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.RealType;

import java.sql.Types;
import java.util.Optional;

public abstract class AdbBaseImplementStddevVariance
        implements AggregateFunctionRule<JdbcExpression, ParameterizedExpression>
{
    /**
     * Type handle for every rewritten result: JDBC DOUBLE named "double", with every optional
     * detail left empty.
     */
    private static final JdbcTypeHandle DOUBLE_TYPE_HANDLE = new JdbcTypeHandle(Types.DOUBLE, Optional.of("double"), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());

    /**
     * Filled when getPattern matches, then read back in rewrite to get the argument column.
     */
    private static final Capture<Variable> ARGUMENT = Capture.newCapture();

    private final String trinoFunctionName;
    private final String greenplumFunctionName;

    protected AdbBaseImplementStddevVariance(String trinoFunctionName, String greenplumFunctionName)
    {
        this.trinoFunctionName = trinoFunctionName;
        this.greenplumFunctionName = greenplumFunctionName;
    }

    @Override
    public Pattern<AggregateFunction> getPattern()
    {
        return AggregateFunctionPatterns.basicAggregation()
                .with(AggregateFunctionPatterns.functionName().equalTo(trinoFunctionName))
                .with(AggregateFunctionPatterns.singleArgument().matching(ConnectorExpressionPatterns.variable().capturedAs(ARGUMENT)));
    }

    @Override
    public Optional<JdbcExpression> rewrite(AggregateFunction aggregateFunction, Captures captures, RewriteContext<ParameterizedExpression> context)
    {
        Variable argument = captures.get(ARGUMENT);

        // Checks that the matched aggregate returns double, so the fixed DOUBLE_TYPE_HANDLE
        // describes the result; any other output type throws a VerifyException.
        Verify.verify(aggregateFunction.getOutputType() == DoubleType.DOUBLE);

        // orElseThrow fails the rewrite with an exception if the context cannot render the
        // variable.
        ParameterizedExpression rewrittenArgument = context.rewriteExpression(argument).orElseThrow();
        String arg = rewrittenArgument.expression();
        // Example: a bigint column rendered as "c" becomes "CAST(c as double precision)", giving
        // "stddev_samp(CAST(c as double precision))" for the stddev subclass; real and double
        // columns stay uncast.
        if (argument.getType() != RealType.REAL && argument.getType() != DoubleType.DOUBLE) {
            arg = String.format("CAST(%s as double precision)", arg);
        }
        // The argument's parameters are passed through unchanged, so any bound values stay with
        // the expression.
        return Optional.of(new JdbcExpression(
                String.format("%s(%s)", greenplumFunctionName, arg),
                rewrittenArgument.parameters(),
                DOUBLE_TYPE_HANDLE));
    }
}
