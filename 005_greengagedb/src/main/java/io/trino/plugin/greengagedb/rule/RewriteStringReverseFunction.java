/*
 * Rewrites a one-argument reverse call whose result type is varchar into remote SQL. The pattern
 * captures the single argument, isEnabled gates the rule on a session property, and rewrite
 * translates the captured argument through the context before wrapping it in the remote function.
 */
package io.trino.plugin.greengagedb.rule;

import io.trino.matching.Capture;
import io.trino.matching.Captures;
import io.trino.matching.Pattern;
import io.trino.plugin.base.expression.ConnectorExpressionPatterns;
import io.trino.plugin.base.projection.ProjectFunctionRule;
import io.trino.plugin.greengagedb.config.GreengageDbSessionProperties;
import io.trino.plugin.jdbc.JdbcExpression;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.expression.Call;
import io.trino.spi.expression.ConnectorExpression;
import io.trino.spi.expression.FunctionName;
import io.trino.spi.type.VarcharType;

import java.sql.Types;
import java.util.Optional;

/**
 * Pushes reverse(varchar) in projections down as the remote reverse(text), when string function
 * pushdown is enabled for the session.
 */
public class RewriteStringReverseFunction
        implements ProjectFunctionRule<JdbcExpression, ParameterizedExpression>
{
    private static final Capture<ConnectorExpression> ARGUMENT = Capture.newCapture();
    /**
     * The type check is on the call's result type, so reverse over varbinary or any other
     * non-varchar type never matches this rule and stays in Trino.
     */
    private static final Pattern<Call> PATTERN = ConnectorExpressionPatterns.call()
            .with(ConnectorExpressionPatterns.functionName().equalTo(new FunctionName("reverse")))
            .with(ConnectorExpressionPatterns.type().matching(VarcharType.class::isInstance))
            .with(ConnectorExpressionPatterns.argumentCount().equalTo(1))
            .with(ConnectorExpressionPatterns.argument(0).matching(ConnectorExpressionPatterns.expression().capturedAs(ARGUMENT)));

    @Override
    public Pattern<? extends ConnectorExpression> getPattern()
    {
        return PATTERN;
    }

    @Override
    public boolean isEnabled(ConnectorSession session)
    {
        return GreengageDbSessionProperties.isPushdownFunctionStringEnabled(session);
    }

    @Override
    public Optional<JdbcExpression> rewrite(ConnectorTableHandle handle, ConnectorExpression projectionExpression, Captures captures, RewriteContext<ParameterizedExpression> context)
    {
        // The argument may itself be any expression; if the context cannot render it remotely, the
        // empty result leaves the whole projection to be computed in Trino.
        Optional<ParameterizedExpression> argument = context.rewriteExpression(captures.get(ARGUMENT));
        if (argument.isEmpty()) {
            return Optional.empty();
        }
        // The cast holds because the pattern only matches varchar result types. The length is
        // carried into the type handle, so a varchar(10) argument stays varchar(10), while an
        // unbounded varchar gives an empty length.
        VarcharType resultType = (VarcharType) projectionExpression.getType();
        // The template adds no bind parameters of its own, so the argument's parameters are passed
        // through unchanged and in the same order as its placeholders.
        return Optional.of(new JdbcExpression(
                "reverse(%s)".formatted(argument.get().expression()),
                argument.get().parameters(),
                new JdbcTypeHandle(Types.VARCHAR, Optional.of("varchar"), resultType.getLength(), Optional.empty(), Optional.empty(), Optional.empty())));
    }
}
