/*
 * Runs queries against a GreenplumStandIn seeded with orders, customers, ticks, stats, PostGIS
 * shapes and vector tables. It checks both results and whether Trino's plan leaves filters,
 * aggregations, TopN and joins to the database. One runner with no worker nodes serves two
 * catalogs on the same server: the default one and a pooled one. getSession() turns on several
 * pushdowns for the default catalog. withProperty() switches one off to show the case that stays
 * in Trino.
 */
package io.trino.plugin.greengagedb;

import com.google.common.collect.ImmutableMap;

import io.trino.Session;
import io.trino.stubs.greenplum.GreenplumStandIn;
import io.trino.sql.planner.plan.AggregationNode;
import io.trino.sql.planner.plan.FilterNode;
import io.trino.sql.planner.plan.TopNNode;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.DistributedQueryRunner;
import io.trino.testing.MaterializedResult;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static io.trino.plugin.greengagedb.GreengageDbQueryRunner.CATALOG;
import static io.trino.plugin.greengagedb.GreengageDbQueryRunner.jdbcSingleSplitSession;
import static java.util.concurrent.TimeUnit.MINUTES;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD;

/**
 * Statistics, pushdowns, the query table function and the connection pool, on plain JDBC reads.
 */
final class TestGreengageDbPushdown
        extends AbstractTestQueryFramework
{
    // A second catalog whose connections come from the pool, one session per Trino user
    private static final String POOLED_CATALOG = "greengagedb_pooled";

    /**
     * Kept so tests can run statements on the database directly, outside Trino, such as the
     * ANALYZE in testShowStatsAfterAnalyze.
     */
    private GreenplumStandIn server;

    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        server = closeAfterClass(new GreenplumStandIn());
        server.start();
        server.execute(
                // An ICU collation orders 'apple' before 'Banana', bytes order them the other way
                """
                CREATE TABLE public.orders (id bigint, customer varchar(20) COLLATE "en-x-icu", amount numeric(10, 2), qty integer,
                    price double precision, ordered date, shipped timestamp)
                """,
                """
                INSERT INTO public.orders VALUES
                    (1, 'apple', 10.50, 2, 1.5, DATE '2024-01-01', TIMESTAMP '2024-01-01 10:00:00'),
                    (2, 'Banana', 20.00, 30, 2.5, DATE '2024-01-02', TIMESTAMP '2024-01-03 09:00:00'),
                    (3, 'apple', 5.25, 1, 4.0, DATE '2024-01-03', TIMESTAMP '2024-01-03 23:59:59'),
                    (4, 'Ábaco', 7.00, 8, 8.0, DATE '2024-01-04', TIMESTAMP '2024-01-05 00:00:00'),
                    (5, NULL, 1.00, 3, NULL, DATE '2024-01-05', NULL)
                """,
                "CREATE TABLE public.customers (name varchar(20), city varchar(20))",
                "INSERT INTO public.customers VALUES ('apple', 'Oslo'), ('Banana', 'Rome'), ('cherry', 'Lima')",
                "CREATE TABLE public.ticks (id integer, t timestamp(3), x double precision, y double precision)",
                "INSERT INTO public.ticks VALUES (1, TIMESTAMP '2024-01-01 10:00:05.700', -7.5, 2)",
                "CREATE TABLE public.stats (id integer, name varchar(10))",
                "INSERT INTO public.stats VALUES (1, 'a'), (2, 'b'), (3, NULL), (4, 'b')",
                "CREATE EXTENSION postgis",
                "CREATE TABLE public.shapes (id integer, area geometry, spot geometry)",
                """
                INSERT INTO public.shapes VALUES
                    (1, ST_GeomFromText('POLYGON ((0 0, 4 0, 4 4, 0 4, 0 0))'), ST_GeomFromText('POINT (1 1)')),
                    (2, ST_GeomFromText('POLYGON ((2 2, 6 2, 6 6, 2 6, 2 2))'), ST_GeomFromText('POINT (9 9)')),
                    (3, ST_GeomFromText('POLYGON ((10 10, 11 10, 11 11, 10 11, 10 10))'), ST_GeomFromText('POINT (10.5 10.5)'))
                """,
                "CREATE TABLE public.emb (id int, a vector, b vector)",
                "INSERT INTO public.emb VALUES (1, '[1,2,3]', '[4,5,6]'), (2, '[1,0,0]', '[0,1,0]'), (3, NULL, '[1,1,1]')");
        // One node, whose session gate all queries of the pooled catalog pass
        DistributedQueryRunner queryRunner = GreengageDbQueryRunner.builder(server).setWorkerCount(0).build();
        // Reuses the default catalog's connection properties and adds the pool settings; the limit
        // of one connection per Trino user is what the ordering check in testConnectionPool relies
        // on.
        queryRunner.createCatalog(POOLED_CATALOG, "greengagedb", ImmutableMap.<String, String>builder()
                .putAll(GreengageDbQueryRunner.catalogProperties(server))
                .put("greengagedb.connection-pool.enabled", "true")
                .put("greengagedb.connection-pool.max-size", "4")
                .put("greengagedb.connection-pool.max-per-trino-user", "1")
                .buildOrThrow());
        return queryRunner;
    }

    @Override
    protected Session getSession()
    {
        // POOLED_CATALOG gets read_mode and scan_parallelism here because jdbcSingleSplitSession
        // sets them only for CATALOG.
        return jdbcSingleSplitSession(super.getSession())
                .setCatalogSessionProperty(CATALOG, "pushdown_decimal_arithmetic_enabled", "true")
                .setCatalogSessionProperty(CATALOG, "pushdown_function_datetime_enabled", "true")
                .setCatalogSessionProperty(CATALOG, "pushdown_function_string_enabled", "true")
                .setCatalogSessionProperty(CATALOG, "join_pushdown_strategy", "EAGER")
                .setCatalogSessionProperty(CATALOG, "gpfdist_enabled", "false")
                .setCatalogSessionProperty(POOLED_CATALOG, "read_mode", "JDBC")
                .setCatalogSessionProperty(POOLED_CATALOG, "scan_parallelism", "SINGLE")
                .build();
    }

    private Session withProperty(String name, String value)
    {
        // Built on getSession(), so every other property stays as getSession() sets it and only
        // this one default-catalog property changes.
        return Session.builder(getSession()).setCatalogSessionProperty(CATALOG, name, value).build();
    }

    @Test
    void testShowStatsAfterAnalyze()
    {
        // Never analysed: the row count is unknown, not zero
        assertQuery("SHOW STATS FOR stats", """
                VALUES ('id', NULL, NULL, NULL, NULL, NULL, NULL),
                       ('name', NULL, NULL, NULL, NULL, NULL, NULL),
                       (NULL, NULL, NULL, NULL, NULL, NULL, NULL)""");
        // Run on the database itself. Afterwards, for id: 4 distinct values and no nulls. For name
        // ('a', 'b', NULL, 'b'): 2 distinct values and 1 of 4 null, giving 0.25. The row count is
        // 4.
        server.execute("ANALYZE public.stats");
        assertQuery("SHOW STATS FOR stats", """
                VALUES ('id', NULL, 4.0, 0.0, NULL, NULL, NULL),
                       ('name', 6.0, 2.0, 0.25, NULL, NULL, NULL),
                       (NULL, NULL, NULL, NULL, 4.0, NULL, NULL)""");
    }

    @Test
    void testAggregationPushdown()
    {
        assertThat(query("""
                SELECT count(*), count(customer), min(customer), max(customer),
                    sum(amount), avg(amount), avg(id), stddev(price)
                FROM orders"""))
                .isFullyPushedDown();
        assertThat(query("SELECT count(DISTINCT customer) FROM orders")).isFullyPushedDown();
        // Grouping on the collated string column is pushed down under the default setting, unlike
        // the variant below.
        assertThat(query("SELECT customer, sum(qty), min(shipped) FROM orders GROUP BY customer")).isFullyPushedDown();
        // Without COLLATE "C" pushdown, a string grouping key keeps the aggregation in Trino
        assertThat(query(withProperty("enable_string_pushdown_with_collate", "false"), "SELECT customer, count(*) FROM orders GROUP BY customer"))
                .isNotFullyPushedDown(AggregationNode.class);
    }

    @Test
    void testTopNAndJoinPushdown()
    {
        // ordered() also checks row order, so the database's sort under the ICU collation, with
        // NULLS LAST, must match Trino's expected order.
        assertThat(query("SELECT id, customer FROM orders ORDER BY customer DESC NULLS LAST, id LIMIT 3")).ordered().isFullyPushedDown();
        assertThat(query("SELECT id, amount FROM orders ORDER BY amount LIMIT 2")).ordered().isFullyPushedDown();
        // With the setting off, a sort on the collated column stays in Trino as a TopN node.
        assertThat(query(withProperty("enable_string_pushdown_with_collate", "false"), "SELECT id FROM orders ORDER BY customer LIMIT 2"))
                .isNotFullyPushedDown(TopNNode.class);

        // Both the equi-join and the inequality left join are pushed down because getSession()
        // sets join_pushdown_strategy to EAGER.
        assertThat(query("SELECT o.id, c.city FROM orders o JOIN customers c ON o.customer = c.name")).isFullyPushedDown();
        assertThat(query("SELECT o.id, c.city FROM orders o LEFT JOIN customers c ON o.customer > c.name")).isFullyPushedDown();
    }

    @Test
    void testPredicateAndProjectionPushdown()
    {
        // Comparing a cast decimal with amount needs decimal arithmetic pushdown, which
        // getSession() enables; the variant with it off keeps the FilterNode.
        assertThat(query("SELECT id FROM orders WHERE CAST(qty AS decimal(10, 2)) > amount")).isFullyPushedDown();
        assertThat(query("SELECT id FROM orders WHERE CAST(shipped AS date) = ordered")).isFullyPushedDown();
        // A string range on the collated column is pushed down only while collated string pushdown
        // is on, as the last variant in this test shows.
        assertThat(query("SELECT id FROM orders WHERE customer > 'Banana' AND customer < 'zzz'")).isFullyPushedDown();
        assertThat(query("SELECT reverse(customer), CAST(qty AS bigint), CAST(amount AS double) FROM orders")).isFullyPushedDown();
        // second() drops the fraction, and a double remainder keeps the sign of its left side
        assertThat(query("SELECT id FROM ticks WHERE second(t) = 5")).matches("VALUES 1").isFullyPushedDown();
        // With the line above: second() of a time at 5.700 seconds must give 5, not a rounded 6.
        // Here x % y is -7.5 % 2 = -1.5, which is greater than -7.5, so id 1 matches. Double
        // arithmetic pushdown is off unless set, hence withProperty.
        assertThat(query(withProperty("pushdown_double_arithmetic_enabled", "true"), "SELECT id FROM ticks WHERE x % y > x")).matches("VALUES 1").isFullyPushedDown();

        assertThat(query(withProperty("pushdown_decimal_arithmetic_enabled", "false"), "SELECT id FROM orders WHERE CAST(qty AS decimal(10, 2)) > amount"))
                .isNotFullyPushedDown(FilterNode.class);
        assertThat(query(withProperty("pushdown_function_datetime_enabled", "false"), "SELECT id FROM orders WHERE CAST(shipped AS date) = ordered"))
                .isNotFullyPushedDown(FilterNode.class);
        assertThat(query(withProperty("enable_string_pushdown_with_collate", "false"), "SELECT id FROM orders WHERE customer > 'Banana'"))
                .isNotFullyPushedDown(FilterNode.class);
    }

    @Test
    void testGeospatial()
    {
        // Shape 1 (0..4 square) contains (1,1) and shape 3 (10..11 square) contains (10.5,10.5),
        // but shape 2 (2..6 square) does not contain (9,9), giving ids 1 and 3.
        assertThat(query("SELECT id FROM shapes WHERE ST_Contains(area, spot)")).matches("VALUES 1, 3").isFullyPushedDown();
        assertThat(query("SELECT id, ST_Area(area) FROM shapes")).isFullyPushedDown();
        // The union area is 16 + 16 minus the 2..4 overlap of 4, plus shape 3's 1, giving 29.
        assertThat(query("SELECT ST_Area(geometry_union_agg(area)) FROM shapes")).matches("VALUES 29e0").isFullyPushedDown();
        assertThat(query(withProperty("geospatial_pushdown_enabled", "false"), "SELECT id FROM shapes WHERE ST_Contains(area, spot)"))
                .isNotFullyPushedDown(FilterNode.class);
        assertThat(query(withProperty("geospatial_aggregate_pushdown_enabled", "false"), "SELECT geometry_union_agg(area) FROM shapes"))
                .isNotFullyPushedDown(AggregationNode.class);

        // Geometry values are read and written back
        assertUpdate("CREATE TABLE shapes_copy AS SELECT id, area FROM shapes WHERE id < 3", 2);
        // The rows with id < 3 must read back with the same WKT, which shows geometry survives the
        // write and the read.
        assertQuery("SELECT id, ST_AsText(area) FROM shapes_copy", "VALUES (1, 'POLYGON ((0 0, 4 0, 4 4, 0 4, 0 0))'), (2, 'POLYGON ((2 2, 6 2, 6 6, 2 6, 2 2))')");
        // Dropped because the server and its tables are shared by all tests of the class.
        assertUpdate("DROP TABLE shapes_copy");
    }

    @Test
    void testVectorDistance()
    {
        // The runner's default session lacks the properties getSession() adds, so this test runs
        // with the catalogs' default settings.
        Session session = getQueryRunner().getDefaultSession();
        assertThat(query(session, "SELECT a FROM emb WHERE id = 1")).matches("VALUES ARRAY[1e0, 2e0, 3e0]");
        // Row 1: a-b = (-3,-3,-3), so the distance is sqrt(27), the dot product is 4+10+18 = 32,
        // and the norms squared are 14 and 77. Row 2: orthogonal unit vectors give sqrt(2), a
        // cosine distance of 1 and a dot product of 0. Row 3: a NULL a gives NULL for all three.
        assertThat(query(session, "SELECT id, euclidean_distance(a, b), cosine_distance(a, b), dot_product(a, b) FROM emb"))
                .matches("VALUES (1, sqrt(27e0), 1 - 32 / sqrt(14e0 * 77e0), 32e0), (2, sqrt(2e0), 1e0, 0e0), (3, NULL, NULL, NULL)")
                .isFullyPushedDown();
        // An operand that is not a vector column is computed by Trino
        assertThat(query(session, "SELECT euclidean_distance(a, ARRAY[1e0, 2e0, 4e0]) FROM emb WHERE id = 1")).matches("VALUES 1e0");

        // Writes Trino arrays into vector columns; (3,4) and (0,0) are 5 apart.
        assertUpdate(session, "INSERT INTO emb VALUES (4, ARRAY[3e0, 4e0], ARRAY[0e0, 0e0])", 1);
        assertThat(query(session, "SELECT euclidean_distance(a, b) FROM emb WHERE id = 4")).matches("VALUES 5e0");
    }

    @Test
    void testQueryTableFunction()
    {
        // qty * 2 gives 2*2 = 4 for id 1 and 30*2 = 60 for id 2.
        assertQuery(
                "SELECT * FROM TABLE(greengagedb.system.query(query => 'SELECT id, qty * 2 AS twice FROM public.orders WHERE id < 3'))",
                "VALUES (1, 4), (2, 60)");
        // The database's own error message reaches the Trino caller.
        assertThat(query("SELECT * FROM TABLE(greengagedb.system.query(query => 'SELECT * FROM public.missing'))"))
                .failure().hasMessageContaining("\"public.missing\" does not exist");
    }

    /**
     * Run in a separate thread with a time limit, so a query that waits forever for a pooled
     * session fails the test instead of hanging it.
     */
    @Test
    @Timeout(value = 2, unit = MINUTES, threadMode = SEPARATE_THREAD)
    void testConnectionPool()
            throws Exception
    {
        // The pooled session stays open after its query, for the next one
        Object backendPid = computeScalar("SELECT * FROM TABLE(%s.system.query(query => 'SELECT pg_backend_pid()'))".formatted(POOLED_CATALOG));
        // Looked up through the unpooled catalog, so finding exactly one pg_stat_activity row for
        // that pid shows the pooled backend is still connected after its query ended.
        assertQuery("SELECT * FROM TABLE(greengagedb.system.query(query => 'SELECT count(*) FROM pg_stat_activity WHERE pid = %s'))".formatted(backendPid), "VALUES 1");

        // A failed query gives its session back to the next query of the same user
        assertQueryFails("SELECT * FROM TABLE(%s.system.query(query => 'SELECT nope FROM customers'))".formatted(POOLED_CATALOG), "(?s).*column \"nope\" does not exist.*");
        // pg_sleep returns void, which the connector rejects with an Unsupported type error.
        assertThatThrownBy(() -> computeActual("SELECT * FROM TABLE(%s.system.query(query => 'SELECT pg_sleep(0)'))".formatted(POOLED_CATALOG)))
                .hasMessageContaining("Unsupported type");
        // After two failed queries, the same user's pooled query still returns the 3 customers.
        // With one session per user allowed, it could only get one if the failures gave their
        // session back.
        assertQuery("SELECT count(*) FROM %s.public.customers".formatted(POOLED_CATALOG), "VALUES 3");

        // With one session per Trino user, two queries of one user run one after the other
        String sleep = "SELECT * FROM TABLE(%s.system.query(query => 'SELECT clock_timestamp() AS started, (SELECT 1 FROM pg_sleep(1)) AS slept, clock_timestamp() AS ended'))"
                .formatted(POOLED_CATALOG);
        // Two threads, so both queries are submitted at the same time and would overlap if the
        // pool let them.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            Future<MaterializedResult> first = executor.submit(() -> computeActual(sleep));
            Future<MaterializedResult> second = executor.submit(() -> computeActual(sleep));
            // Each row holds the clock time before the sleep, the sleep result and the clock time
            // after it.
            List<Object> one = first.get().getMaterializedRows().getFirst().getFields();
            List<Object> other = second.get().getMaterializedRows().getFirst().getFields();
            // Whichever started first ended before the other started
            boolean oneFirst = ((ZonedDateTime) one.get(0)).isBefore((ZonedDateTime) other.get(0));
            ZonedDateTime firstEnded = (ZonedDateTime) (oneFirst ? one : other).get(2);
            ZonedDateTime secondStarted = (ZonedDateTime) (oneFirst ? other : one).get(0);
            // Each query sleeps one second, so if both had run at once, the second would have
            // started before the first ended.
            assertThat(secondStarted).isAfterOrEqualTo(firstEnded);
        }
        finally {
            // Runs even when a get() throws, so no executor threads outlive the test.
            executor.shutdownNow();
        }
    }
}
