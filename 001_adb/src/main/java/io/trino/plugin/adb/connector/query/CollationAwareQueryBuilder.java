/*
 * Adds COLLATE "C" to the string comparisons that the JDBC query builder pushes to the remote
 * database. toPredicate has the base builder render each predicate. It appends the suffix only for
 * char or varchar types, and only when the session enables string pushdown with collate.
 * formatJoinCondition renders string-to-string join conditions itself and leaves every other
 * condition to the base builder. Unlike the predicate path, the join path does not check the
 * session property.
 */
package io.trino.plugin.adb.connector.query;

import com.google.inject.Inject;

import io.trino.plugin.adb.connector.AdbSessionProperties;
import io.trino.plugin.jdbc.DefaultQueryBuilder;
import io.trino.plugin.jdbc.JdbcClient;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcJoinCondition;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.QueryParameter;
import io.trino.plugin.jdbc.WriteFunction;
import io.trino.plugin.jdbc.logging.RemoteQueryModifier;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.type.CharType;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarcharType;

import java.util.function.Consumer;

import static java.lang.String.format;

/**
 * Query builder that compares strings under COLLATE "C" when the session enables string pushdown
 * with collate, so remote comparisons order strings by code point as Trino does.
 */
public class CollationAwareQueryBuilder
        extends DefaultQueryBuilder
{
    /**
     * The leading space lets this be appended straight after a column or a whole predicate.
     */
    private static final String COLLATE = " COLLATE \"C\"";

    @Inject
    public CollationAwareQueryBuilder(RemoteQueryModifier queryModifier)
    {
        super(queryModifier);
    }

    @Override
    protected String toPredicate(JdbcClient client, ConnectorSession session, JdbcColumnHandle column, JdbcTypeHandle jdbcType, Type type, WriteFunction writeFunction, String operator, Object value, Consumer<QueryParameter> accumulator)
    {
        // The accumulator is passed through unchanged, so the bound parameters are the same with
        // or without the suffix; only the text grows.
        String predicate = super.toPredicate(client, session, column, jdbcType, type, writeFunction, operator, value, accumulator);
        if (isCollated(session, type)) {
            // If the base returns predicate text P, the result is P COLLATE "C".
            return predicate + COLLATE;
        }
        return predicate;
    }

    @Override
    protected String formatJoinCondition(JdbcClient client, String leftRelationAlias, String rightRelationAlias, JdbcJoinCondition condition)
    {
        // Join conditions are pushed down only when the client accepts them; for strings that
        // requires collation, so their columns are compared under COLLATE "C".
        if (isString(condition.getLeftColumn().getColumnType()) && isString(condition.getRightColumn().getColumnType())) {
            // With aliases l and r, column texts A and B from buildJoinColumn and operator =, the
            // result is l.A COLLATE "C" = r.B COLLATE "C".
            return format(
                    "%s.%s%s %s %s.%s%s",
                    leftRelationAlias,
                    buildJoinColumn(client, condition.getLeftColumn()),
                    COLLATE,
                    condition.getOperator().getValue(),
                    rightRelationAlias,
                    buildJoinColumn(client, condition.getRightColumn()),
                    COLLATE);
        }
        // Mixed pairs, such as varchar against integer, and non-string pairs keep the base format
        // without collation.
        return super.formatJoinCondition(client, leftRelationAlias, rightRelationAlias, condition);
    }

    private static boolean isCollated(ConnectorSession session, Type type)
    {
        return isString(type) && AdbSessionProperties.isEnableStringPushdownWithCollate(session);
    }

    private static boolean isString(Type type)
    {
        // Bounded and unbounded varchar are both VarcharType, so both count as strings.
        return type instanceof VarcharType || type instanceof CharType;
    }
}
