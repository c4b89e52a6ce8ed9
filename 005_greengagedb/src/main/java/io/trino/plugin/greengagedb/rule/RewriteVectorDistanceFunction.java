/*
 * Each instance pairs one Trino function name with one remote operator. The constructor builds a
 * pattern matching that name with two arguments, and rewrite splices the operator between two %s
 * slots that VectorOperands fills with the operand SQL. The same rule class can thus serve several
 * distance functions.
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

import static java.util.Objects.requireNonNull;

/**
 * Pushes a two-argument vector distance function over pgvector columns down as the pgvector
 * distance operator, for example euclidean_distance(a, b) as (a <-> b).
 */
public class RewriteVectorDistanceFunction
        implements ProjectFunctionRule<JdbcExpression, ParameterizedExpression>
{
    private final Pattern<? extends ConnectorExpression> pattern;
    private final String pgvectorOperator;

    /**
     * Both arguments are required non-null. The operator text is inserted verbatim into the SQL
     * template, so it has to be a complete operator as the remote side spells it.
     */
    public RewriteVectorDistanceFunction(String trinoFunctionName, String pgvectorOperator)
    {
        this.pattern = ConnectorExpressionPatterns.call()
                .with(ConnectorExpressionPatterns.functionName().equalTo(new FunctionName(requireNonNull(trinoFunctionName, "trinoFunctionName is null"))))
                .with(ConnectorExpressionPatterns.argumentCount().equalTo(2));
        this.pgvectorOperator = requireNonNull(pgvectorOperator, "pgvectorOperator is null");
    }

    @Override
    public Pattern<? extends ConnectorExpression> getPattern()
    {
        return pattern;
    }

    @Override
    public Optional<JdbcExpression> rewrite(ConnectorTableHandle handle, ConnectorExpression projectionExpression, Captures captures, RewriteContext<ParameterizedExpression> context)
    {
        // With operator "<->" the template is "(%s <-> %s)", and two vector columns give the two
        // column expressions joined by that operator, typed double precision by VectorOperands.
        return VectorOperands.rewrite(projectionExpression, context, "(%s " + pgvectorOperator + " %s)");
    }
}
