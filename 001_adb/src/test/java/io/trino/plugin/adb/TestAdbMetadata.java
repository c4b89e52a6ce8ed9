/*
 * Checks the connector's metadata against a live test database that is set up once for the class.
 * The sales schema holds one table covering many column types, an enum type and a view over the
 * table. Three catalogs share that database: adb maps arrays as arrays, adb_system also lists
 * system schemas, and adb_stored supplies storage defaults for created tables. The tests cover
 * listing, type mapping, system table visibility, table properties through SHOW CREATE TABLE,
 * statistics after ANALYZE and refusal of a bad catalog property.
 */
package io.trino.plugin.adb;

import com.google.common.collect.ImmutableMap;
import io.trino.stubs.greenplum.GreenplumStandIn;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.DistributedQueryRunner;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

final class TestAdbMetadata
        extends AbstractTestQueryFramework
{
    /**
     * Kept so tests can run SQL on the database directly and build catalog properties from it;
     * closeAfterClass shuts it down after the class.
     */
    private GreenplumStandIn greenplum;

    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        greenplum = closeAfterClass(new GreenplumStandIn());
        greenplum.start();
        // Order matters here: hstore and the enum type must exist before the table uses them, and
        // the view needs the table.
        greenplum.execute(
                "CREATE EXTENSION hstore",
                "CREATE SCHEMA sales",
                "CREATE TYPE sales.mood AS ENUM ('sad', 'happy')",
                """
                CREATE TABLE sales.all_types (
                    c_smallint smallint, c_integer integer, c_bigint bigint, c_real real, c_double double precision,
                    c_decimal decimal(10, 2), c_long_decimal decimal(30, 5),
                    c_char char(3), c_varchar varchar(20), c_text text,
                    c_boolean boolean, c_bytea bytea, c_date date, c_time time(3),
                    c_timestamp timestamp(6), c_timestamptz timestamptz(3), c_timestamptz_default timestamptz,
                    c_uuid uuid, c_jsonb jsonb, c_mood sales.mood, c_hstore hstore, c_money money, c_bit bit(1),
                    c_integer_array integer[], c_text_array text[])""",
                "CREATE VIEW sales.moods AS SELECT c_mood FROM sales.all_types");
        // AS_ARRAY is what makes the integer[] and text[] columns appear as array types in
        // testDescribe.
        DistributedQueryRunner queryRunner = AdbQueryRunner.createQueryRunner(greenplum, ImmutableMap.of("adb.array-mapping", "AS_ARRAY"), ImmutableMap.of());
        // Same database as adb, differing only in include-system-tables, so
        // testIncludeSystemTables can compare the two catalogs.
        queryRunner.createCatalog("adb_system", "adb", ImmutableMap.<String, String>builder()
                .putAll(AdbQueryRunner.catalogProperties(greenplum))
                .put("adb.include-system-tables", "true")
                .buildOrThrow());
        // These are the defaults that the table created through adb_stored is expected to inherit.
        queryRunner.createCatalog("adb_stored", "adb", ImmutableMap.<String, String>builder()
                .putAll(AdbQueryRunner.catalogProperties(greenplum))
                .put("adb.create-table.appendoptimized", "true")
                .put("adb.create-table.orientation", "ROW")
                .put("adb.create-table.compresstype", "ZLIB")
                .put("adb.create-table.compresslevel", "5")
                .buildOrThrow());
        return queryRunner;
    }

    @Test
    void testShowSchemasAndTables()
    {
        // pg_catalog stays hidden in a catalog without include-system-tables.
        assertThat(computeActual("SHOW SCHEMAS FROM adb").getOnlyColumnAsSet())
                .contains("public", "sales")
                .doesNotContain("pg_catalog");
        assertThat(computeActual("SHOW TABLES FROM adb.sales").getOnlyColumnAsSet())
                .containsExactlyInAnyOrder("all_types", "moods");
    }

    @Test
    void testDescribe()
    {
        // containsExactly also checks order, which follows the table definition. Text, enum and
        // money columns come out as varchar, bit(1) as boolean, jsonb as json, and timestamptz
        // without a precision as precision 6.
        assertThat(computeActual("DESCRIBE adb.sales.all_types").getMaterializedRows().stream()
                .map(row -> row.getField(0) + " " + row.getField(1)))
                .containsExactly(
                        "c_smallint smallint",
                        "c_integer integer",
                        "c_bigint bigint",
                        "c_real real",
                        "c_double double",
                        "c_decimal decimal(10,2)",
                        "c_long_decimal decimal(30,5)",
                        "c_char char(3)",
                        "c_varchar varchar(20)",
                        "c_text varchar",
                        "c_boolean boolean",
                        "c_bytea varbinary",
                        "c_date date",
                        "c_time time(3)",
                        "c_timestamp timestamp(6)",
                        "c_timestamptz timestamp(3) with time zone",
                        "c_timestamptz_default timestamp(6) with time zone",
                        "c_uuid uuid",
                        "c_jsonb json",
                        "c_mood varchar",
                        "c_hstore map(varchar, varchar)",
                        "c_money varchar",
                        "c_bit boolean",
                        "c_integer_array array(integer)",
                        "c_text_array array(varchar)");
    }

    @Test
    void testIncludeSystemTables()
    {
        assertThat(computeActual("SHOW SCHEMAS FROM adb_system").getOnlyColumnAsSet()).contains("pg_catalog", "sales");
        assertThat(computeActual("SHOW TABLES FROM adb_system.pg_catalog").getOnlyColumnAsSet()).contains("pg_class", "pg_stats");
        assertQueryFails("SHOW TABLES FROM adb.pg_catalog", ".*Schema 'pg_catalog' does not exist");
    }

    @Test
    void testCreateTableWithProperties()
    {
        assertUpdate("""
                CREATE TABLE adb.public.stored (a integer, b varchar)
                WITH (distributed_by = ARRAY['a'], appendoptimized = true, orientation = 'COLUMN', compresstype = 'ZSTD', compresslevel = 3, blocksize = 65536, checksum = true)""");
        // SHOW CREATE TABLE lists properties alphabetically, not in the order given in WITH.
        assertThat((String) computeScalar("SHOW CREATE TABLE adb.public.stored")).isEqualTo("""
                CREATE TABLE adb.public.stored (
                   a integer,
                   b varchar
                )
                WITH (
                   appendoptimized = true,
                   blocksize = 65536,
                   checksum = true,
                   compresslevel = 3,
                   compresstype = 'ZSTD',
                   distributed_by = ARRAY['a'],
                   orientation = 'COLUMN'
                )""");

        // storage options not given take the catalog's defaults; a table created from a query keeps them
        assertUpdate("CREATE TABLE adb_stored.public.copied WITH (distributed = 'REPLICATED', fillfactor = 70) AS SELECT * FROM adb.public.stored", 0);
        // appendoptimized, orientation ROW, compresstype ZLIB and compresslevel 5 come from
        // adb_stored's defaults. The source table's COLUMN, ZSTD, blocksize and checksum settings
        // do not carry over, and distributed_by is absent.
        assertThat((String) computeScalar("SHOW CREATE TABLE adb_stored.public.copied")).isEqualTo("""
                CREATE TABLE adb_stored.public.copied (
                   a integer,
                   b varchar
                )
                WITH (
                   appendoptimized = true,
                   compresslevel = 5,
                   compresstype = 'ZLIB',
                   distributed = 'REPLICATED',
                   fillfactor = 70,
                   orientation = 'ROW'
                )""");
    }

    @Test
    void testTableStatistics()
    {
        // Every fourth id leaves name null, so 25 of the 100 rows are null. The other rows take
        // the values n0 to n9, which makes ten distinct values.
        greenplum.execute(
                "CREATE TABLE measured (id integer, name varchar(10))",
                "INSERT INTO measured SELECT i, CASE WHEN i % 4 <> 0 THEN 'n' || i % 10 END FROM generate_series(1, 100) i",
                "ANALYZE measured");
        // The columns are column name, data size, distinct count, nulls fraction, row count, low
        // and high. The name data size of 225 is avg_width times 100 times 0.75, which needs an
        // avg_width of 3. id has no data size because integer is neither char nor varchar, and the
        // last row holds the row count.
        assertThat(query("SHOW STATS FOR adb.public.measured"))
                .skippingTypesCheck()
                .matches("""
                        VALUES
                        ('id', NULL, 100e0, 0e0, NULL, NULL, NULL),
                        ('name', 225e0, 10e0, 25e-2, NULL, NULL, NULL),
                        (NULL, NULL, NULL, NULL, 100e0, NULL, NULL)""");
    }

    @Test
    void testRefusedCatalogProperty()
    {
        Map<String, String> properties = ImmutableMap.<String, String>builder()
                .putAll(AdbQueryRunner.catalogProperties(greenplum))
                .put("adb.max-scan-parallelism", "0")
                .buildOrThrow();
        // A scan parallelism of zero is rejected while the catalog is being created, and the error
        // names the property.
        assertThatThrownBy(() -> getQueryRunner().createCatalog("adb_refused", "adb", properties))
                .hasMessageContaining("adb.max-scan-parallelism");
        // The failed creation leaves no catalog behind.
        assertThat(computeActual("SHOW CATALOGS").getOnlyColumnAsSet()).doesNotContain("adb_refused");
    }
}
