package io.trino.plugin.adb;

import com.google.common.collect.ImmutableMap;
import io.trino.Session;
import io.trino.stubs.greenplum.GreenplumStandIn;
import io.trino.sql.planner.plan.AggregationNode;
import io.trino.sql.planner.plan.FilterNode;
import io.trino.sql.planner.plan.ProjectNode;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * What the connector hands to the database: aggregates, filters, projections and joins, each
 * checked by the plan (no Trino operator left) and by the results, which must equal those Trino
 * computes itself.
 */
final class TestAdbPushdown
        extends AbstractTestQueryFramework
{
    // each disjunct needs its own pushdown switch
    private static final String FILTER = """
            SELECT id FROM items
            WHERE c_double + 1 > 3 OR c_decimal * 2 > 10 OR c_timestamp + INTERVAL '1' DAY > TIMESTAMP '2024-03-02 00:00:00'
                OR day_of_week(c_date) = 4 OR CAST(c_smallint AS bigint) = c_bigint
                OR c_text LIKE '%y' OR substring(c_text, 1, 2) = 'zz' OR upper(c_varchar) = 'Q' OR lower(c_varchar) = 'q'""";

    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        GreenplumStandIn greenplum = closeAfterClass(new GreenplumStandIn());
        greenplum.start();
        // Row 3 is null from c_double on, except c_varchar and c_text. owners holds ids 1, 3 and
        // 4, so a join on id matches items 1 and 3 only.
        greenplum.execute(
                "CREATE TYPE mood AS ENUM ('sad', 'happy')",
                """
                CREATE TABLE items (
                    id integer, c_smallint smallint, c_bigint bigint, c_double double precision, c_decimal decimal(10, 2),
                    c_varchar varchar(10), c_text text, c_date date, c_timestamp timestamp, c_mood mood, c_money money,
                    c_boolean boolean, c_uuid uuid)""",
                """
                INSERT INTO items VALUES
                    (1, 1, 1, 1.5, 2.50, 'b', 'abc', '2024-02-29', '2024-02-29 10:00:00', 'happy', 1.5, true, 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11'),
                    (2, 2, 3, 2.5, 7.25, 'B', E'a\\\\bc', '2024-03-01', '2024-03-01 12:00:00', 'sad', 20, false, 'b0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11'),
                    (3, 3, 3, NULL, NULL, 'a', 'x_y', NULL, NULL, NULL, NULL, NULL, NULL)""",
                "CREATE TABLE owners (id integer, name varchar(10))",
                "INSERT INTO owners VALUES (1, 'one'), (3, 'three'), (4, 'four')");
        return AdbQueryRunner.createQueryRunner(greenplum, ImmutableMap.of(), ImmutableMap.of());
    }

    @Test
    void testAggregatePushdown()
    {
        // Global aggregates with no GROUP BY. The next query groups on c_bigint, whose values 1, 3
        // and 3 give two groups.
        assertThat(query("SELECT min(c_varchar), max(c_varchar), avg(c_bigint), stddev(c_double), variance(c_double), stddev_pop(c_double), var_pop(c_double) FROM items"))
                .isFullyPushedDown();
        assertThat(query("SELECT c_bigint, count(*), count(c_double), sum(c_decimal), avg(c_double), min(c_date), max(id) FROM items GROUP BY c_bigint"))
                .isFullyPushedDown();
    }

    @Test
    void testFilterAndProjectionPushdown()
    {
        assertThat(query(FILTER)).isFullyPushedDown();
        // The whole OR is one predicate, so switching off any one of these properties leaves a
        // disjunct the database cannot take, and a FilterNode must then stay in the plan. A
        // property missing from this list goes unchecked.
        for (String property : List.of("literals", "decimal_arithmetics", "double_arithmetics", "datetime_arithmetics", "datetime_comparison",
                "function_cast", "function_date_part", "function_like", "function_substring", "function_upper", "function_lower")) {
            assertThat(query(withSession("pushdown_" + property, "false"), FILTER)).isNotFullyPushedDown(FilterNode.class);
        }
        // An enum comparison stays in Trino by default and is pushed only once pushdown_enums is
        // set, as the next line checks.
        assertThat(query("SELECT id FROM items WHERE c_mood = 'happy'")).isNotFullyPushedDown(FilterNode.class);
        assertThat(query(withSession("pushdown_enums", "true"), "SELECT id FROM items WHERE c_mood = 'happy'")).isFullyPushedDown();
        // A range comparison on varchar depends on collation, so it is pushed only with
        // enable_string_pushdown_with_collate on. Because id = 3 shares the OR, the whole filter
        // stays or goes with it.
        assertThat(query("SELECT id FROM items WHERE c_varchar < 'b' OR id = 3")).isNotFullyPushedDown(FilterNode.class);
        assertThat(query(withSession("enable_string_pushdown_with_collate", "true"), "SELECT id FROM items WHERE c_varchar < 'b' OR id = 3")).isFullyPushedDown();

        // upper, double arithmetic and substring are all pushed as projections, and turning off
        // upper alone brings back a ProjectNode.
        assertThat(query("SELECT upper(c_varchar), c_double * 2, substring(c_text, 2) FROM items")).isFullyPushedDown();
        assertThat(query(withSession("pushdown_function_upper", "false"), "SELECT upper(c_varchar) FROM items")).isNotFullyPushedDown(ProjectNode.class);
    }

    @Test
    void testJoinPushdown()
    {
        // EAGER asks for the join in the database without weighing costs, so the plan must hold no
        // Trino join.
        assertThat(query(withSession("join_pushdown_strategy", "EAGER"), "SELECT i.id, o.name FROM items i JOIN owners o ON i.id = o.id"))
                .isFullyPushedDown();
    }

    /**
     * For the LIKE case, Trino reads '%\b%' as a literal backslash then b, which matches row 2's
     * a\bc. '%\_%' is a backslash then any one character, which x_y in row 3 lacks. So only id 2
     * is returned.
     */
    @Test
    void testExpressionsLeftToTrino()
    {
        // the database has no min or max of boolean and uuid, and orders enums and money otherwise
        assertThat(query("SELECT min(c_mood), max(c_mood), min(c_money), max(c_boolean), min(c_uuid) FROM items"))
                .isNotFullyPushedDown(AggregationNode.class);
        // Each disjunct here is on an enum or a money column, which the database orders otherwise,
        // so the filter must stay in Trino even with id = 3 beside them.
        assertThat(query("SELECT id FROM items WHERE c_mood = 'sad' OR c_money = '$20.00' OR id = 3"))
                .isNotFullyPushedDown(FilterNode.class);
        // a backslash is no escape character in Trino
        assertThat(query("SELECT id FROM items WHERE c_text LIKE '%\\b%' OR c_text LIKE '%\\_%'"))
                .isFullyPushedDown()
                .matches("VALUES 2");
        // the database's substr reads a start below 1 otherwise
        assertThat(query("SELECT substring(c_text, -2) FROM items")).isNotFullyPushedDown(ProjectNode.class);
    }

    /**
     * Copies the default session and sets one property of the adb catalog, the one
     * createQueryRunner registers. Other catalog names need their own builder.
     */
    private Session withSession(String property, String value)
    {
        return Session.builder(getSession())
                .setCatalogSessionProperty("adb", property, value)
                .build();
    }
}
