package io.trino.plugin.adb;

import com.google.common.collect.ImmutableMap;
import io.trino.Session;
import io.trino.spi.QueryId;
import io.trino.stubs.greenplum.GreenplumStandIn;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.DistributedQueryRunner;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Reads and writes of named tables: gpfdist unloads and loads, parallel retrieve cursors, reads
 * split by segment, and plain JDBC reads through the query table function, which the other reads
 * are checked against.
 */
final class TestAdbTransfers
        extends AbstractTestQueryFramework
{
    /**
     * Reference rows for readings, read over JDBC in whatever order the database gives. matches
     * compares rows without regard to order.
     */
    private static final String ALL_READINGS = "SELECT * FROM TABLE(adb.system.query(query => 'SELECT * FROM readings'))";
    /**
     * Rebuilds numbers in Trino, with n from 1 to 1000 cast to the table's integer and varchar(10)
     * types. For example, 7 gives (7, 'n7').
     */
    private static final String ALL_NUMBERS = "SELECT CAST(n AS integer), CAST('n' || CAST(n AS varchar) AS varchar(10)) FROM UNNEST(sequence(1, 1000)) t(n)";

    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        GreenplumStandIn greenplum = closeAfterClass(new GreenplumStandIn());
        greenplum.start();
        // The hstore extension must exist before readings uses the type. numbers is DISTRIBUTED BY
        // id, so its rows spread over the segments that the split reads follow.
        greenplum.execute(
                // money prints in the C locale's format
                "ALTER DATABASE postgres SET lc_monetary TO 'C'",
                "CREATE EXTENSION hstore",
                "CREATE TYPE mood AS ENUM ('sad', 'happy')",
                """
                CREATE TABLE readings (
                    id integer, c_bigint bigint, c_real real, c_double double precision, c_decimal decimal(10, 2), c_long_decimal decimal(30, 5),
                    c_char char(3), c_varchar varchar(20), c_boolean boolean, c_bytea bytea, c_date date, c_time time(3),
                    c_timestamp timestamp(6), c_timestamptz timestamptz(3), c_timestamptz_long timestamptz(6),
                    c_uuid uuid, c_jsonb jsonb, c_mood mood, c_hstore hstore, c_money money, c_bit bit(1),
                    c_integer_array integer[], c_text_array text[])""",
                """
                INSERT INTO readings VALUES (
                    1, 9000000000, 1.5, 2.25, 12345678.91, 1234567890123456789012345.12345,
                    'ab', E'a,"b\\nc', true, '\\x0102ff', '2024-02-29', '13:14:15.678',
                    '2024-02-29 13:14:15.123456', '2024-02-29 13:14:15.678+03', '2024-02-29 13:14:15.123456+00',
                    'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11', '{"k": [1, 2]}', 'happy', 'a=>1, b=>NULL', 12.5, B'1',
                    ARRAY[1, NULL, 3], ARRAY['x', 'y z'])""",
                """
                INSERT INTO readings (id, c_varchar, c_hstore, c_integer_array, c_text_array)
                VALUES (2, '', 'c=>"3, d=>4"', ARRAY[4], ARRAY['a"b', E'c\\\\d', 'NULL', 'x,y', ''])""",
                "INSERT INTO readings (id) VALUES (3)",
                "CREATE TABLE numbers (id integer, name varchar(10)) DISTRIBUTED BY (id)",
                "INSERT INTO numbers SELECT i, 'n' || i FROM generate_series(1, 1000) i",
                "CREATE TABLE notes (id integer, body text)",
                "INSERT INTO notes VALUES (1, E'a\\n\\nb')",
                "CREATE SCHEMA shop",
                "CREATE TABLE shop.items (id integer, name varchar(10))",
                "INSERT INTO shop.items VALUES (1, 'a'), (2, 'b'), (3, NULL)");
        // The default catalog maps integer[] and text[] AS_ARRAY, which the expected Trino arrays
        // in testQueryTableFunction assume.
        DistributedQueryRunner queryRunner = AdbQueryRunner.createQueryRunner(greenplum, ImmutableMap.of("adb.array-mapping", "AS_ARRAY"), ImmutableMap.of());
        // Shared base properties of the three extra catalogs; each catalog copies them and adds
        // its own overrides.
        Map<String, String> catalog = ImmutableMap.<String, String>builder()
                .putAll(AdbQueryRunner.catalogProperties(greenplum))
                .put("adb.array-mapping", "AS_ARRAY")
                .buildOrThrow();
        // Two-way scan parallelism gives the two splits that testGpfdistRead counts.
        queryRunner.createCatalog("adb_parallel", "adb", ImmutableMap.<String, String>builder()
                .putAll(catalog)
                .put("adb.max-scan-parallelism", "2")
                .buildOrThrow());
        // Reads through parallel retrieve cursors, also split two ways.
        queryRunner.createCatalog("adb_cursor", "adb", ImmutableMap.<String, String>builder()
                .putAll(catalog)
                .put("adb.connector.gp-parallel-cursor.enabled", "true")
                .put("adb.max-scan-parallelism", "2")
                .buildOrThrow());
        // With one connection per user, any connection that a query fails to give back blocks the
        // next query of this catalog. buildKeepingLast lets an added key replace one from the base
        // map instead of failing.
        queryRunner.createCatalog("adb_single", "adb", ImmutableMap.<String, String>builder()
                .putAll(catalog)
                .put("adb.jdbc.connection-pool.max-user-connections", "1")
                .buildKeepingLast());
        return queryRunner;
    }

    @Test
    void testQueryTableFunction()
    {
        // Row 1 shows the conversions: the timestamptz written as 13:14:15.678+03 reads as
        // 10:14:15.678 UTC, jsonb comes back without spaces, the enum and money read as varchar,
        // and hstore reads as a map whose NULL stays SQL null. In row 2, the empty varchar stays
        // '' rather than NULL, the quoted hstore value '3, d=>4' stays one value, and the array
        // text 'NULL' is a string.
        assertThat(query("SELECT * FROM TABLE(adb.system.query(query => 'SELECT * FROM readings ORDER BY id'))"))
                .matches("""
                        VALUES
                        (1, BIGINT '9000000000', REAL '1.5', DOUBLE '2.25', DECIMAL '12345678.91', DECIMAL '1234567890123456789012345.12345',
                         CAST('ab' AS char(3)), CAST('a,"b' || chr(10) || 'c' AS varchar(20)), true, X'0102ff', DATE '2024-02-29', TIME '13:14:15.678',
                         TIMESTAMP '2024-02-29 13:14:15.123456', TIMESTAMP '2024-02-29 10:14:15.678 UTC', TIMESTAMP '2024-02-29 13:14:15.123456 UTC',
                         UUID 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11', JSON '{"k":[1,2]}', CAST('happy' AS varchar), MAP(ARRAY[CAST('a' AS varchar), 'b'], ARRAY[CAST('1' AS varchar), NULL]),
                         CAST('$12.50' AS varchar), true, ARRAY[1, NULL, 3], ARRAY[CAST('x' AS varchar), 'y z']),
                        (2, NULL, NULL, NULL, NULL, NULL, NULL, CAST('' AS varchar(20)), NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
                         MAP(ARRAY[CAST('c' AS varchar)], ARRAY[CAST('3, d=>4' AS varchar)]), NULL, NULL, ARRAY[4], ARRAY[CAST('a"b' AS varchar), 'c\\d', 'NULL', 'x,y', '']),
                        (3, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)""");
    }

    @Test
    void testGpfdistRead()
    {
        // A default-catalog read of readings goes through a gpfdist unload and must equal the JDBC
        // reference.
        assertThat(query("SELECT * FROM readings")).matches(ALL_READINGS);
        // two splits, one per segment, each row read once
        assertThat(query("SELECT * FROM adb_parallel.public.numbers")).matches(ALL_NUMBERS);
        // EXPLAIN ANALYZE reports the split count, which must be two with adb.max-scan-parallelism
        // set to 2.
        assertThat((String) computeScalar("EXPLAIN ANALYZE SELECT * FROM adb_parallel.public.numbers")).contains("Splits: 2");
        // a blank line inside a quoted value stays part of it
        assertThat(query("SELECT * FROM notes")).matches("VALUES (1, 'a' || chr(10) || chr(10) || 'b')");
    }

    @Test
    void testJoinWithDynamicFilter()
    {
        // the join stays in Trino and its dynamic filter reaches the unload of each split
        String join = "SELECT n.id, n.name FROM adb_parallel.public.numbers n JOIN (VALUES 3, 700) v(id) ON n.id = v.id";
        // Only ids 3 and 700 match the VALUES list, and the names come back as varchar(10).
        assertThat(query(join)).matches("VALUES (3, CAST('n3' AS varchar(10))), (700, 'n700')");
        DistributedQueryRunner queryRunner = (DistributedQueryRunner) getQueryRunner();
        QueryId queryId = queryRunner.executeWithPlan(getSession(), join).queryId();
        // Of the 1000 rows, exactly the two matches may reach Trino, which holds only if the
        // dynamic filter narrowed the unload of each split.
        assertThat(queryRunner.getCoordinator().getQueryManager().getFullQueryInfo(queryId).getQueryStats().getPhysicalInputPositions()).isEqualTo(2);
    }

    @Test
    void testGpfdistWrite()
    {
        // The copy takes all 3 rows and then row 2 again, so 4 rows are compared over JDBC with
        // the reference plus row 2.
        assertUpdate("CREATE TABLE readings_copy AS SELECT * FROM readings", 3);
        assertUpdate("INSERT INTO readings_copy SELECT * FROM readings WHERE id = 2", 1);
        assertThat(query("SELECT * FROM TABLE(adb.system.query(query => 'SELECT * FROM readings_copy'))"))
                .matches(ALL_READINGS + " UNION ALL SELECT * FROM readings WHERE id = 2");

        // All 1000 rows written from a two-split read must arrive once each.
        assertUpdate("CREATE TABLE numbers_copy AS SELECT * FROM adb_parallel.public.numbers", 1000);
        assertThat(query("SELECT * FROM numbers_copy")).matches(ALL_NUMBERS);
    }

    @Test
    void testParallelCursorRead()
    {
        // Cursor reads must match the same references as the gpfdist reads.
        assertThat(query("SELECT * FROM adb_cursor.public.readings")).matches(ALL_READINGS);
        assertThat(query("SELECT * FROM adb_cursor.public.numbers")).matches(ALL_NUMBERS);
        // the rows read count as input bytes
        DistributedQueryRunner queryRunner = (DistributedQueryRunner) getQueryRunner();
        // A separate run keeps its query id, whose statistics must show more than zero input
        // bytes.
        QueryId queryId = queryRunner.executeWithPlan(getSession(), "SELECT * FROM adb_cursor.public.numbers").queryId();
        assertThat(queryRunner.getCoordinator().getQueryManager().getFullQueryInfo(queryId).getQueryStats().getPhysicalInputDataSize().toBytes()).isPositive();
        // the column types come from the table's own schema
        assertThat(query("SELECT * FROM adb_cursor.shop.items")).matches("VALUES (1, CAST('a' AS varchar(10))), (2, 'b'), (3, NULL)");
    }

    @Test
    void testGpfdistRetryTimeoutOnPooledConnection()
    {
        // Only this session, on the single-connection catalog, sets the retry timeout to 7s.
        Session session = Session.builder(getSession())
                .setCatalogSessionProperty("adb_single", "gpfdist_retry_timeout", "7s")
                .build();
        // The filtered read unloads through the only pooled connection.
        assertThat(query(session, "SELECT * FROM adb_single.public.numbers WHERE id = 5")).matches("VALUES (5, CAST('n5' AS varchar(10)))");
        // the unload set the timeout on its connection, which the pool of one hands to the next query
        assertThat(query("SELECT * FROM TABLE(adb_single.system.query(query => 'SELECT current_setting(''greenplum.gpfdist_retry_timeout'')'))"))
                .matches("VALUES CAST('7' AS varchar)");
        // a failed query function gives back the only pooled connection at once
        assertQueryFails("SELECT * FROM TABLE(adb_single.system.query(query => 'SELECT nope FROM numbers'))", "(?s).*column \"nope\" does not exist.*");
        // The count needs the single connection again, so it succeeds only if the failed query
        // above gave it back.
        assertThat(query("SELECT count(*) FROM adb_single.public.numbers")).matches("VALUES BIGINT '1000'");
    }
}
