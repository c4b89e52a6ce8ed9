/*
 * Checks the catalog's metadata and plain JDBC reads against a GreenplumStandIn seeded once per
 * class. It holds a sales schema and a public table with one column of each mapped type.
 * createQueryRunner() starts the server, creates these objects and then builds the runner.
 * getSession() puts every test query on JDBC reads with one split unless a test derives its own
 * session from it. The tests compare SHOW, DESCRIBE and SELECT output with expected values and
 * check that an unknown read_mode value fails.
 */
package io.trino.plugin.greengagedb;

import io.trino.Session;
import io.trino.stubs.greenplum.GreenplumStandIn;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.MaterializedResult;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.stream.Collectors;

import static io.trino.plugin.greengagedb.GreengageDbQueryRunner.CATALOG;
import static io.trino.plugin.greengagedb.GreengageDbQueryRunner.jdbcSingleSplitSession;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Metadata and plain JDBC reads, on one JDBC split.
 */
final class TestGreengageDbJdbcRead
        extends AbstractTestQueryFramework
{
    /**
     * Closed after the test class by closeAfterClass, so all tests share one seeded server.
     */
    private GreenplumStandIn server;

    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        server = closeAfterClass(new GreenplumStandIn());
        server.start();
        // The orders rows include a NULL customer, an empty-string customer and a NULL amount, so
        // the SELECT test can show that NULL and '' come back as distinct values.
        server.execute(
                "CREATE SCHEMA sales",
                "CREATE TABLE sales.orders (id integer, customer varchar(20), amount numeric(10, 2))",
                "INSERT INTO sales.orders VALUES (1, 'alice', 10.50), (2, NULL, 20.00), (3, '', NULL)",
                """
                CREATE TABLE public.all_types (
                    c_smallint smallint, c_integer integer, c_bigint bigint, c_numeric numeric(12, 3),
                    c_real real, c_double double precision, c_boolean boolean, c_char char(5),
                    c_varchar varchar(30), c_text text, c_date date, c_time time, c_timestamp timestamp,
                    c_timestamptz timestamptz, c_bytea bytea, c_uuid uuid, c_json json, c_jsonb jsonb,
                    c_int_array integer[])
                """);
        return GreengageDbQueryRunner.builder(server).build();
    }

    @Override
    protected Session getSession()
    {
        return jdbcSingleSplitSession(super.getSession()).build();
    }

    @Test
    void testShowSchemasAndTables()
    {
        // contains() allows other schemas to be listed, but pg_catalog must be hidden.
        assertThat(computeActual("SHOW SCHEMAS").getOnlyColumnAsSet()).contains("sales", "public").doesNotContain("pg_catalog");
        assertThat(computeActual("SHOW TABLES FROM sales").getOnlyColumnAsSet()).containsExactly("orders");
    }

    @Test
    void testDescribeColumnTypes()
    {
        // AS_ARRAY makes the integer[] column visible as array(integer); the second DESCRIBE below
        // shows it is dropped without this setting.
        Session asArray = Session.builder(getSession())
                .setCatalogSessionProperty(CATALOG, "array_mapping", "AS_ARRAY")
                .build();
        MaterializedResult describe = computeActual(asArray, "DESCRIBE all_types");
        // Keyed by column name; Collectors.toMap throws IllegalStateException if a column name
        // occurs twice, which would also fail the test.
        Map<Object, Object> types = describe.getMaterializedRows().stream()
                .collect(Collectors.toMap(row -> row.getField(0), row -> row.getField(1)));
        // Note that text maps to unbounded varchar, json and jsonb both map to json, and time and
        // timestamp columns carry precision 6.
        assertThat(types).containsExactlyInAnyOrderEntriesOf(Map.ofEntries(
                Map.entry("c_smallint", "smallint"),
                Map.entry("c_integer", "integer"),
                Map.entry("c_bigint", "bigint"),
                Map.entry("c_numeric", "decimal(12,3)"),
                Map.entry("c_real", "real"),
                Map.entry("c_double", "double"),
                Map.entry("c_boolean", "boolean"),
                Map.entry("c_char", "char(5)"),
                Map.entry("c_varchar", "varchar(30)"),
                Map.entry("c_text", "varchar"),
                Map.entry("c_date", "date"),
                Map.entry("c_time", "time(6)"),
                Map.entry("c_timestamp", "timestamp(6)"),
                Map.entry("c_timestamptz", "timestamp(6) with time zone"),
                Map.entry("c_bytea", "varbinary"),
                Map.entry("c_uuid", "uuid"),
                Map.entry("c_json", "json"),
                Map.entry("c_jsonb", "json"),
                Map.entry("c_int_array", "array(integer)")));

        // Without array mapping the array column is left out
        assertThat(computeActual("DESCRIBE all_types").getMaterializedRows())
                .extracting(row -> row.getField(0))
                .doesNotContain("c_int_array");
    }

    @Test
    void testSelectThroughJdbc()
    {
        // matches() compares column types as well as values, so the first row's casts fix
        // varchar(20) and decimal(10,2), and 20.00 and '' in later rows take those types.
        assertThat(query("SELECT id, customer, amount FROM sales.orders"))
                .matches("VALUES (1, CAST('alice' AS varchar(20)), CAST(10.50 AS decimal(10, 2))), (2, NULL, 20.00), (3, '', NULL)");
    }

    @Test
    void testUnknownReadMode()
    {
        // FAST is not an accepted read_mode, and the error must name both the property and the
        // rejected value.
        Session session = Session.builder(getSession())
                .setCatalogSessionProperty(CATALOG, "read_mode", "FAST")
                .build();
        assertThat(query(session, "SELECT * FROM sales.orders"))
                .failure().hasMessageContaining("read_mode").hasMessageContaining("FAST");
    }
}
