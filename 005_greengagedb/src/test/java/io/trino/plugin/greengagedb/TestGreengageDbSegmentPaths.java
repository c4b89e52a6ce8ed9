/*
 * Seeds one GreenplumStandIn server with two tables distributed by id, then reads and writes them
 * through the connector while withProperties switches catalog session properties for each query.
 * Reads over segment splits, gpfdist or parallel cursors are checked against a plain JDBC read of
 * the same table. queryStats fetches the finished query's statistics from the coordinator, so
 * tableScanDrivers and physicalInputBytes can show which path actually ran. All tests share the
 * seeded tables. The write tests and the AUTO test create their own tables, under names no other
 * test uses.
 */
package io.trino.plugin.greengagedb;

import io.trino.Session;
import io.trino.execution.QueryStats;
import io.trino.operator.OperatorStats;
import io.trino.spi.QueryId;
import io.trino.stubs.greenplum.GreenplumStandIn;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.DistributedQueryRunner;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;

import static io.trino.plugin.greengagedb.GreengageDbQueryRunner.CATALOG;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Reads and writes through the Greenplum stand-in's segments: segment splits, gpfdist in both
 * directions, parallel retrieve cursors, and the choice the AUTO read mode makes.
 */
final class TestGreengageDbSegmentPaths
        extends AbstractTestQueryFramework
{
    /**
     * Column list shared by the all_types DDL. The four seeded rows cover ordinary values (id 1),
     * edge values such as empty strings, Infinity and a BC date (id 2), NULL in every column but
     * id (id 3), and the text \N and a lone double quote (id 4), which a text codec must keep
     * apart from NULL.
     */
    private static final String ALL_TYPES_COLUMNS = """
            id integer, c_boolean boolean, c_smallint smallint, c_bigint bigint, c_real real, c_double double precision,
            c_short_decimal numeric(10, 2), c_long_decimal numeric(30, 5), c_char char(5), c_varchar varchar(40), c_text text,
            c_bytea bytea, c_date date, c_time time, c_timestamp timestamp, c_timestamptz timestamptz, c_uuid uuid, c_jsonb jsonb
            """;

    /**
     * Started in createQueryRunner and registered with closeAfterClass.
     * testAutoReadModeChoosesGpfdistWhereTheCodecSupportsTheColumns also uses it to create a table
     * directly on the server.
     */
    private GreenplumStandIn server;

    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        server = closeAfterClass(new GreenplumStandIn());
        server.start();
        // Both tables exist before the runner is built. numbers holds ids 1 to 100, so its sum is
        // 5050.
        server.execute(
                "CREATE TABLE numbers (id integer, name varchar(10)) DISTRIBUTED BY (id)",
                "INSERT INTO numbers SELECT i, 'n' || i FROM generate_series(1, 100) i",
                "CREATE TABLE all_types (" + ALL_TYPES_COLUMNS + ") DISTRIBUTED BY (id)",
                """
                INSERT INTO all_types VALUES
                (1, true, 1, 10000000000, 1.5, 2.25, 12345678.91, 1234567890123456789012345.12345, 'ab', 'a,b "c"' || chr(10) || 'd', 'text',
                 '\\x00ff10', DATE '2024-02-29', TIME '13:14:15.123456', TIMESTAMP '2024-01-02 03:04:05.678901',
                 TIMESTAMPTZ '2024-01-02 03:04:05.678901+00', 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11', '{"k": [1, "x"]}'),
                (2, false, -5, -1, 'Infinity', -0.000001, -0.01, 0, '', '', '', '\\x', DATE '0044-03-15 BC', TIME '00:00:00',
                 TIMESTAMP '1900-12-31 23:59:59', TIMESTAMPTZ '1970-01-01 00:00:00+00', '00000000-0000-0000-0000-000000000000', '[]'),
                (3, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
                (4, true, 2, 3, 4, 5, 6, 7, 'x', '\\N', '"', '\\x5c4e', DATE '2000-01-01', TIME '12:00:00', TIMESTAMP '2000-01-01 00:00:00',
                 TIMESTAMPTZ '2000-01-01 12:00:00+05:30', 'ffffffff-ffff-ffff-ffff-ffffffffffff', 'null')
                """);
        return GreengageDbQueryRunner.builder(server).build();
    }

    @Test
    void testSegmentSplitsReadEveryRowOnce()
    {
        // JDBC reads split by segment: 100 rows, 100 distinct ids and a sum of 5050 show that no
        // row was lost or read twice across the splits.
        Session session = withProperties(getSession(), "read_mode", "JDBC", "scan_parallelism", "SEGMENTS");
        assertThat(query(session, "SELECT count(*), count(DISTINCT id), sum(id) FROM numbers"))
                .matches("VALUES (BIGINT '100', BIGINT '100', BIGINT '5050')");
        // The summed driver count of the TableScanOperator summaries shows the scan ran as two
        // drivers rather than one.
        assertThat(tableScanDrivers(session, "SELECT * FROM numbers")).isEqualTo(2);
    }

    @Test
    void testGpfdistReadEqualsJdbcRead()
    {
        // With FORBID, a gpfdist read that cannot be served fails the query instead of passing
        // over another path.
        Session gpfdist = withProperties(getSession(), "read_mode", "GPFDIST", "read_fallback", "FORBID");
        Session jdbc = withProperties(getSession(), "read_mode", "JDBC");
        // Comparing the whole table against the JDBC read covers every column type of
        // ALL_TYPES_COLUMNS in one check.
        assertThat(query(gpfdist, "SELECT * FROM all_types")).matches(jdbc, "SELECT * FROM all_types");
        // NULL, the empty string and the text \N stay apart
        assertThat(query(gpfdist, "SELECT id FROM all_types WHERE c_varchar = ''")).matches("VALUES 2");
        assertThat(query(gpfdist, "SELECT id FROM all_types WHERE c_varchar = '\\N'")).matches("VALUES 4");
        assertThat(query(gpfdist, "SELECT id FROM all_types WHERE c_varchar IS NULL")).matches("VALUES 3");
        // Only a non-JDBC page source reports input bytes, so a positive count shows gpfdist did
        // the read.
        assertThat(physicalInputBytes(gpfdist, "SELECT * FROM all_types")).isPositive();
    }

    @Test
    void testGpfdistWrites()
    {
        Session jdbc = withProperties(getSession(), "read_mode", "JDBC");
        // These writes use the default session. They are read back over JDBC so that only the
        // write path is under test.
        assertUpdate("CREATE TABLE copy_ctas AS SELECT * FROM all_types", 4);
        assertThat(query(jdbc, "SELECT * FROM copy_ctas")).matches(jdbc, "SELECT * FROM all_types");

        // WITH NO DATA copies the columns and writes 0 rows, so the following INSERT is a write
        // into an existing table.
        assertUpdate("CREATE TABLE copy_insert AS SELECT * FROM all_types WITH NO DATA", 0);
        assertUpdate("INSERT INTO copy_insert SELECT * FROM all_types", 4);
        // Inserting id 1 a second time is accepted, which is why the count for id 1 below is 2.
        assertUpdate("INSERT INTO copy_insert SELECT * FROM all_types WHERE id = 1", 1);
        assertThat(query(jdbc, "SELECT * FROM copy_insert WHERE id <> 1")).matches(jdbc, "SELECT * FROM all_types WHERE id <> 1");
        assertThat(query(jdbc, "SELECT count(*) FROM copy_insert WHERE id = 1")).matches("VALUES BIGINT '2'");
    }

    @Test
    void testJdbcInsert()
    {
        // With gpfdist disabled, both the INSERT and the reads go over JDBC.
        Session session = withProperties(getSession(), "gpfdist_enabled", "false", "read_mode", "JDBC");
        assertUpdate(session, "CREATE TABLE jdbc_insert (id integer, name varchar(10))");
        assertUpdate(session, "INSERT INTO jdbc_insert SELECT id, name FROM numbers WHERE id <= 10", 10);
        assertThat(query(session, "SELECT * FROM jdbc_insert")).matches(session, "SELECT id, name FROM numbers WHERE id <= 10");
    }

    @Test
    void testParallelCursorRead()
    {
        Session session = withProperties(getSession(), "read_mode", "PARALLEL_CURSOR", "scan_parallelism", "SEGMENTS", "read_fallback", "FORBID");
        // The single-argument matches runs the same SQL in the default session as the expected
        // result.
        assertThat(query(session, "SELECT id, name FROM numbers")).matches("SELECT id, name FROM numbers");
        assertThat(query(session, "SELECT * FROM all_types")).matches(withProperties(getSession(), "read_mode", "JDBC"), "SELECT * FROM all_types");
        // A parallel cursor needs segment splits; without a fallback the read is refused
        Session single = withProperties(session, "scan_parallelism", "SINGLE");
        // The failure message carries the error code naming the missing segment parallelism.
        assertThat(query(single, "SELECT * FROM numbers"))
                .failure().hasMessageContaining("parallel_cursor_requires_segment_parallelism");
    }

    @Test
    void testAutoReadModeChoosesGpfdistWhereTheCodecSupportsTheColumns()
    {
        Session auto = withProperties(getSession(), "read_mode", "AUTO");
        // Positive bytes show AUTO picked gpfdist for a table whose column types the codec all
        // supports.
        assertThat(physicalInputBytes(auto, "SELECT * FROM all_types")).isPositive();
        // Without gpfdist, and for a column type the codec lacks, AUTO reads over JDBC
        assertThat(physicalInputBytes(withProperties(auto, "gpfdist_enabled", "false"), "SELECT * FROM all_types")).isZero();
        // Created directly on the server, so the connector first sees the array column at read
        // time.
        server.execute("CREATE TABLE with_array AS SELECT 1 id, ARRAY[1, 2] a");
        Session asArray = withProperties(auto, "array_mapping", "AS_ARRAY");
        assertThat(query(asArray, "SELECT * FROM with_array")).matches("VALUES (1, ARRAY[1, 2])");
        // Zero bytes show AUTO fell back to JDBC for the array column while still returning the
        // right rows.
        assertThat(physicalInputBytes(asArray, "SELECT * FROM with_array")).isZero();
    }

    @Test
    void testJoinWithDynamicFilter()
    {
        // The join stays in Trino and its dynamic filter reaches the segment splits' reads
        String join = "SELECT n.id, n.name FROM numbers n JOIN (VALUES 3, 70) v(id) ON n.id = v.id";
        // The CAST on the first row makes the expected column varchar(10), the type of
        // numbers.name.
        assertThat(query(join)).matches("VALUES (3, CAST('n3' AS varchar(10))), (70, 'n70')");
        // Only ids 3 and 70 of the 100 rows are read, so the join's dynamic filter was applied
        // inside the scan.
        assertThat(queryStats(getSession(), join).getPhysicalInputPositions()).isEqualTo(2);
    }

    @Test
    void testReadOfMissingTable()
    {
        // The message names the catalog and the public schema, which unqualified names resolve to.
        assertThat(query("SELECT * FROM no_such_table"))
                .failure().hasMessageContaining("Table '%s.public.no_such_table' does not exist".formatted(CATALOG));
    }

    private long tableScanDrivers(Session session, String sql)
    {
        // A query may have several table scan operators. Their driver totals are summed.
        return queryStats(session, sql).getOperatorSummaries().stream()
                .filter(operator -> operator.getOperatorType().equals("TableScanOperator"))
                .mapToLong(OperatorStats::getTotalDrivers)
                .sum();
    }

    /**
     * Bytes the page sources report read; the plain JDBC and cursor page sources report none.
     */
    private long physicalInputBytes(Session session, String sql)
    {
        return queryStats(session, sql).getPhysicalInputDataSize().toBytes();
    }

    private QueryStats queryStats(Session session, String sql)
    {
        // The cast gives access to executeWithPlan and the coordinator, which the plain
        // QueryRunner interface lacks.
        DistributedQueryRunner queryRunner = (DistributedQueryRunner) getQueryRunner();
        QueryId queryId = queryRunner.executeWithPlan(session, sql).queryId();
        // The query has finished when executeWithPlan returns, so its full info holds final
        // statistics.
        return queryRunner.getCoordinator().getQueryManager().getFullQueryInfo(queryId).getQueryStats();
    }

    /**
     * Takes name and value pairs. An odd number of arguments overruns the array at properties[i +
     * 1]. Building on the given session keeps properties set earlier, as the SINGLE session in
     * testParallelCursorRead relies on.
     */
    private static Session withProperties(Session session, String... properties)
    {
        Session.SessionBuilder builder = Session.builder(session);
        for (int i = 0; i < properties.length; i += 2) {
            builder.setCatalogSessionProperty(CATALOG, properties[i], properties[i + 1]);
        }
        return builder.build();
    }
}
