/*
 * Pushes a CAST between two date/time types down into remote SQL, but only when the session
 * enables date-time function pushdown. The pattern captures the cast's argument. rewrite requires
 * both the source type and the target type to be temporal. It then translates the argument with
 * the default rewrite and asks the injected provider for the remote type name of the target. The
 * result is `CAST(expr AS type)`. A NOT_SUPPORTED error from the provider means no pushdown; other
 * errors propagate.
 */
package io.trino.plugin.greengagedb.rule;

import com.google.common.collect.ImmutableList;

import io.trino.matching.Capture;
import io.trino.matching.Captures;
import io.trino.matching.Pattern;
import io.trino.plugin.base.expression.ConnectorExpressionPatterns;
import io.trino.plugin.base.expression.ConnectorExpressionRule;
import io.trino.plugin.greengagedb.config.GreengageDbSessionProperties;
import io.trino.plugin.jdbc.QueryParameter;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.expression.Call;
import io.trino.spi.expression.ConnectorExpression;
import io.trino.spi.expression.StandardFunctions;
import io.trino.spi.type.DateType;
import io.trino.spi.type.TimeType;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.TimestampWithTimeZoneType;
import io.trino.spi.type.Type;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

public final class RewriteTemporalCastExpression
        implements ConnectorExpressionRule<Call, ParameterizedExpression>
{
    /**
     * Holds argument 0 of the cast; its type is the source type of the conversion.
     */
    private static final Capture<ConnectorExpression> ARGUMENT = Capture.newCapture();
    private static final Pattern<Call> PATTERN = ConnectorExpressionPatterns.call()
            .with(ConnectorExpressionPatterns.functionName().equalTo(StandardFunctions.CAST_FUNCTION_NAME))
            .with(ConnectorExpressionPatterns.argument(0).matching(ConnectorExpressionPatterns.expression().capturedAs(ARGUMENT)));

    /**
     * Maps a target Trino type to its remote SQL type name for the session; it may throw
     * TrinoException when the type has no mapping.
     */
    private final BiFunction<ConnectorSession, Type, String> jdbcTypeProvider;

    public RewriteTemporalCastExpression(BiFunction<ConnectorSession, Type, String> jdbcTypeProvider)
    {
        this.jdbcTypeProvider = Objects.requireNonNull(jdbcTypeProvider, "jdbcTypeProvider is null");
    }

    /**
     * DATE is compared by identity because it is a single instance. The other families use
     * instanceof, so every precision matches. For example, timestamp(3) to date passes both
     * checks, while varchar to date fails on the source.
     */
    private static boolean nonTemporalType(Type type)
    {
        return type != DateType.DATE && !(type instanceof TimeType) && !(type instanceof TimestampType) && !(type instanceof TimestampWithTimeZoneType);
    }

    @Override
    public Pattern<Call> getPattern()
    {
        return PATTERN;
    }

    @Override
    public boolean isEnabled(ConnectorSession session)
    {
        // When this returns false, the rule does not apply and casts are evaluated in Trino.
        return GreengageDbSessionProperties.isPushdownFunctionDateTimeEnabled(session);
    }

    @Override
    public Optional<ParameterizedExpression> rewrite(Call expression, Captures captures, RewriteContext<ParameterizedExpression> context)
    {
        Type sourceType = captures.get(ARGUMENT).getType();
        Type targetType = expression.getType();

        // Only casts between two temporal types are pushed down
        if (nonTemporalType(sourceType) || nonTemporalType(targetType)) {
            return Optional.empty();
        }

        // The argument is translated on its own; empty means it has no remote form, so the cast
        // stays in Trino.
        Optional<ParameterizedExpression> rewrittenArgument = context.defaultRewrite(captures.get(ARGUMENT));
        if (rewrittenArgument.isEmpty()) {
            return Optional.empty();
        }

        try {
            String castType = jdbcTypeProvider.apply(context.getSession(), targetType);
            // The cast adds no placeholders, so the argument's parameters pass through unchanged
            // and in order.
            ImmutableList<QueryParameter> parameters = ImmutableList.copyOf(rewrittenArgument.get().parameters());
            return Optional.of(new ParameterizedExpression(
                    "CAST(%s AS %s)".formatted(rewrittenArgument.get().expression(), castType),
                    parameters));
        }
        catch (TrinoException e) {
            // Only NOT_SUPPORTED from the type provider becomes "no pushdown"; every other error
            // code is rethrown.
            if (Objects.equals(e.getErrorCode(), StandardErrorCode.NOT_SUPPORTED.toErrorCode())) {
                return Optional.empty();
            }
            throw e;
        }
    }
}
