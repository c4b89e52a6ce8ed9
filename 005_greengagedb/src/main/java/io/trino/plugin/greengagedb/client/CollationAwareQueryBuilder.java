/*
 * Replaces range predicates on collatable character columns with a COLLATE "C" comparison whenever
 * the session property allows it, and leaves every other predicate to DefaultQueryBuilder.
 */
package io.trino.plugin.greengagedb.client;

import com.google.inject.Inject;

import io.trino.plugin.greengagedb.config.GreengageDbSessionProperties;
import io.trino.plugin.jdbc.DefaultQueryBuilder;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.QueryParameter;
import io.trino.plugin.jdbc.WriteFunction;
import io.trino.plugin.jdbc.logging.RemoteQueryModifier;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.type.Type;

import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import static java.lang.String.format;

/**
 * Builds the same SQL as the default builder, except that range comparisons on character columns
 * compare under COLLATE "C", so the remote ordering is the byte ordering Trino uses.
 */
public class CollationAwareQueryBuilder
        extends DefaultQueryBuilder
{
    /**
     * Equality and inequality are not in this set, so = and <> always take the default path.
     */
    private static final Set<String> RANGE_OPERATORS = Set.of("<", "<=", ">", ">=");

    @Inject
    public CollationAwareQueryBuilder(RemoteQueryModifier queryModifier)
    {
        super(queryModifier);
    }

    @Override
    protected String toPredicate(JdbcClient client, ConnectorSession session, JdbcColumnHandle column, JdbcTypeHandle jdbcType, Type type, WriteFunction writeFunction, String operator, Object value, Consumer<QueryParameter> accumulator)
    {
        // All three conditions must hold; if the session property is off or the column is not
        // collatable, even a range comparison uses the default SQL.
        if (RANGE_OPERATORS.contains(operator)
                && GreengageDbSessionProperties.isEnableStringPushdownWithCollate(session)
                && GreengageDbClient.isCollatable(column)) {
            // The value is still sent as a bind parameter, and it is added to the accumulator here
            // because this branch never calls the default builder, which would otherwise add it.
            // With the bind expression ?, a < on name becomes "name" < ? COLLATE "C".
            accumulator.accept(new QueryParameter(jdbcType, type, Optional.of(value)));
            return format("%s %s %s COLLATE \"C\"", client.quoted(column.getColumnName()), operator, writeFunction.getBindExpression());
        }
        return super.toPredicate(client, session, column, jdbcType, type, writeFunction, operator, value, accumulator);
    }
}
