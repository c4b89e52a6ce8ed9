/*
 * Rewrites a CAST whose result type is decimal into a remote CAST, using the type name the
 * provider gives for that decimal. PATTERN matches the call and captures its first argument, and
 * isEnabled gates the rule per session. rewrite checks the argument's Trino type, rewrites the
 * argument with the default rules and formats the remote SQL.
 */
package io.trino.plugin.greengagedb.rule;

import io.trino.matching.Capture;
import io.trino.matching.Captures;
import io.trino.matching.Pattern;
import io.trino.plugin.base.expression.ConnectorExpressionPatterns;
import io.trino.plugin.base.expression.ConnectorExpressionRule;
import io.trino.plugin.greengagedb.config.GreengageDbSessionProperties;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.expression.Call;
import io.trino.spi.expression.ConnectorExpression;
import io.trino.spi.expression.StandardFunctions;
import io.trino.spi.type.DecimalType;
import io.trino.spi.type.Type;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Pushes CAST to DECIMAL from an integer or decimal value down as CAST(value AS numeric(p, s)),
 * when decimal arithmetic pushdown is enabled for the session.
 */
public final class RewriteDecimalCastExpression
        implements ConnectorExpressionRule<Call, ParameterizedExpression>
{
    /**
     * Trino base type names, so decimal(10, 2) matches as decimal, while real, double and varchar
     * sources are rejected.
     */
    private static final Set<String> EXACT_NUMERIC_TYPES = Set.of("tinyint", "smallint", "integer", "bigint", "decimal");
    private static final Capture<ConnectorExpression> ARGUMENT = Capture.newCapture();
    /**
     * Matches only CAST calls with a decimal result type and captures argument 0, the value being
     * cast.
     */
    private static final Pattern<Call> PATTERN = ConnectorExpressionPatterns.call()
            .with(ConnectorExpressionPatterns.functionName().equalTo(StandardFunctions.CAST_FUNCTION_NAME))
            .with(ConnectorExpressionPatterns.type().matching(DecimalType.class::isInstance))
            .with(ConnectorExpressionPatterns.argument(0).matching(ConnectorExpressionPatterns.expression().capturedAs(ARGUMENT)));

    /**
     * Turns the target Trino type into a remote type name, per session.
     */
    private final BiFunction<ConnectorSession, Type, String> jdbcTypeProvider;

    public RewriteDecimalCastExpression(BiFunction<ConnectorSession, Type, String> jdbcTypeProvider)
    {
        this.jdbcTypeProvider = Objects.requireNonNull(jdbcTypeProvider, "jdbcTypeProvider is null");
    }

    @Override
    public Pattern<Call> getPattern()
    {
        return PATTERN;
    }

    @Override
    public boolean isEnabled(ConnectorSession session)
    {
        // Reads the session property each time, so the rule can be switched per session.
        return GreengageDbSessionProperties.isPushdownDecimalArithmeticEnabled(session);
    }

    @Override
    public Optional<ParameterizedExpression> rewrite(Call expression, Captures captures, RewriteContext<ParameterizedExpression> context)
    {
        ConnectorExpression argument = captures.get(ARGUMENT);
        // Example: CAST(d AS decimal(12, 4)) with d a double column stops here and stays in Trino.
        if (!EXACT_NUMERIC_TYPES.contains(argument.getType().getBaseName())) {
            return Optional.empty();
        }
        // If the argument itself cannot be expressed remotely, the cast is not pushed.
        Optional<ParameterizedExpression> rewrittenArgument = context.defaultRewrite(argument);
        if (rewrittenArgument.isEmpty()) {
            return Optional.empty();
        }
        try {
            // Example: for an integer column "x" cast to decimal(12, 4), if the provider returns
            // numeric(12,4), the result is CAST("x" AS numeric(12,4)); the argument's parameters
            // pass through.
            String castType = jdbcTypeProvider.apply(context.getSession(), expression.getType());
            return Optional.of(new ParameterizedExpression(
                    "CAST(%s AS %s)".formatted(rewrittenArgument.get().expression(), castType),
                    rewrittenArgument.get().parameters()));
        }
        catch (TrinoException e) {
            // NOT_SUPPORTED means the target type has no remote form, so the cast stays in Trino.
            if (Objects.equals(e.getErrorCode(), StandardErrorCode.NOT_SUPPORTED.toErrorCode())) {
                return Optional.empty();
            }
            // Any other error code propagates as a failure instead of silently skipping pushdown.
            throw e;
        }
    }
}
