/*
 * Validates the arguments of a matched call and builds the remote SQL for the pgvector rules.
 * Every argument must be a variable whose assignment is a JDBC column with remote type name
 * vector; if any is not, or cannot be rendered, the result is empty and the projection is not
 * pushed down.
 */
package io.trino.plugin.greengagedb.rule;

import com.google.common.collect.ImmutableList;

import io.trino.plugin.base.projection.ProjectFunctionRule.RewriteContext;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcExpression;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.QueryParameter;
import io.trino.plugin.jdbc.expression.ParameterizedExpression;
import io.trino.spi.expression.Call;
import io.trino.spi.expression.ConnectorExpression;
import io.trino.spi.expression.Variable;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Shared by the pgvector rules: both operands must be columns of the remote vector type, and the
 * result is double precision.
 */
final class VectorOperands
{
    /**
     * The result is always declared double precision, whatever template the caller supplies.
     */
    private static final JdbcTypeHandle DOUBLE_TYPE_HANDLE = new JdbcTypeHandle(Types.DOUBLE, Optional.of("double precision"), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());

    private VectorOperands() {}

    static Optional<JdbcExpression> rewrite(ConnectorExpression expression, RewriteContext<ParameterizedExpression> context, String format)
    {
        List<String> operands = new ArrayList<>();
        ImmutableList.Builder<QueryParameter> parameters = ImmutableList.builder();
        // The cast to Call relies on the calling rules' patterns, which match only calls.
        for (ConnectorExpression argument : ((Call) expression).getArguments()) {
            // Literals and computed arrays are refused here even if the context could render them,
            // so only a comparison between two stored vector columns is pushed down.
            if (!(argument instanceof Variable variable)
                    || !(context.getAssignment(variable.getName()) instanceof JdbcColumnHandle column)
                    || !column.getJdbcTypeHandle().jdbcTypeName().filter("vector"::equals).isPresent()) {
                return Optional.empty();
            }
            // The column is still rendered through the context, so its quoting and any parameters
            // match the rest of the generated query.
            Optional<ParameterizedExpression> operand = context.rewriteExpression(argument);
            if (operand.isEmpty()) {
                return Optional.empty();
            }
            operands.add(operand.get().expression());
            parameters.addAll(operand.get().parameters());
        }
        // The operand list fills the %s slots in order; the callers' patterns fix the count at
        // two, matching the two slots in their templates.
        return Optional.of(new JdbcExpression(format.formatted(operands.toArray()), parameters.build(), DOUBLE_TYPE_HANDLE));
    }
}
