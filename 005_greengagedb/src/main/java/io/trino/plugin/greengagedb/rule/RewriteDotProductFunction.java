/*
 * Matches a projection call named dot_product with exactly two arguments and hands it to
 * VectorOperands.rewrite. That helper checks that both operands are remote vector columns and
 * fills their SQL into a template whose result is typed double precision.
 */
package io.trino.plugin.greengagedb.rule;

import io.trino.matching.Captures;
import io.trino.matching.Pattern;
import io.trino.plugin.base.expression.ConnectorExpressionPatterns;
import io.trino.plugin.base.projection.ProjectFunctionRule;
import io.trino.plugin.jdbc.JdbcExpression;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.spi.connector.ConnectorTableHandle;
import io.trino.spi.expression.ConnectorExpression;
import io.trino.spi.expression.FunctionName;

import java.util.Optional;

/**
 * Pushes dot_product(a, b) over pgvector columns down as the inner product operator. pgvector's
 * <#> returns the negative inner product, so its result is negated.
 */
public class RewriteDotProductFunction
        implements ProjectFunctionRule<JdbcExpression, ParameterizedExpression>
{
    private static final Pattern<? extends ConnectorExpression> PATTERN = ConnectorExpressionPatterns.call()
            .with(ConnectorExpressionPatterns.functionName().equalTo(new FunctionName("dot_product")))
            .with(ConnectorExpressionPatterns.argumentCount().equalTo(2));

    @Override
    public Pattern<? extends ConnectorExpression> getPattern()
    {
        return PATTERN;
    }

    @Override
    public Optional<JdbcExpression> rewrite(ConnectorTableHandle handle, ConnectorExpression projectionExpression, Captures captures, RewriteContext<ParameterizedExpression> context)
    {
        // The product by -1 undoes the negation of <#>. For example, for [1,2] and [3,4] the
        // remote operator yields -11 and the pushed-down expression yields 11, the positive inner
        // product that dot_product returns. The operands fill the two %s slots in argument order.
        return VectorOperands.rewrite(projectionExpression, context, "((%s <#> %s) * -1)");
    }
}
