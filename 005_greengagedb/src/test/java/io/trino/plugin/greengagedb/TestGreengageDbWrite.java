/*
 * Runs CREATE TABLE, row-level DML and DDL against one GreenplumStandIn through two catalogs. The
 * first is the default catalog from GreengageDbQueryRunner. The second is DEFAULTS_CATALOG, which
 * adds catalog-wide CREATE TABLE defaults and the __trino_row_id column. Table properties are
 * checked by reading them back from SHOW CREATE TABLE, and invalid ones by their error messages
 * through assertCreateFails. UPDATE, DELETE and MERGE are checked by assertRowLevelDml, which runs
 * the same statements on tables seeded with ids 1 to 4 but identified in different ways: a primary
 * key, a random distribution without a key, or the row id column. Tests drop their tables or use
 * names no other test uses, since all of them share one server.
 */
package io.trino.plugin.greengagedb;

import com.google.common.collect.ImmutableMap;

import io.trino.Session;
import io.trino.stubs.greenplum.GreenplumStandIn;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.DistributedQueryRunner;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;

import static io.trino.plugin.greengagedb.GreengageDbQueryRunner.CATALOG;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * CREATE TABLE with table properties, row-level DML and DDL, written through JDBC.
 */
final class TestGreengageDbWrite
        extends AbstractTestQueryFramework
{
    // A second catalog with the catalog-wide CREATE TABLE defaults and the __trino_row_id column
    private static final String DEFAULTS_CATALOG = "greengagedb_defaults";

    /**
     * Used by the DML tests to seed tables directly on the server, so the connector's own write
     * path plays no part in the setup.
     */
    private GreenplumStandIn server;

    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        server = closeAfterClass(new GreenplumStandIn());
        server.start();
        DistributedQueryRunner queryRunner = GreengageDbQueryRunner.builder(server).build();
        // Built from the same connection properties as the default catalog, so both catalogs see
        // the same server and schemas. Only the create-table defaults and the row id setting
        // differ.
        queryRunner.createCatalog(DEFAULTS_CATALOG, "greengagedb", ImmutableMap.<String, String>builder()
                .putAll(GreengageDbQueryRunner.catalogProperties(server))
                .put("greengagedb.create-table.append-only", "true")
                .put("greengagedb.create-table.orientation", "COLUMN")
                .put("greengagedb.create-table.compression-type", "zlib")
                .put("greengagedb.create-table.compression-level", "3")
                .put("greengagedb.create-table.distribution", "RANDOM")
                .put("greengagedb.trino-row-id-enabled", "true")
                .buildOrThrow());
        return queryRunner;
    }

    @Test
    void testCreateTableWithProperties()
    {
        // Each property given in WITH must come back in SHOW CREATE TABLE, which reads it from the
        // created table.
        assertUpdate("""
                CREATE TABLE ao_sales (id bigint, region varchar(10), amount double)
                WITH (append_only = true, orientation = 'COLUMN', compression_type = 'zstd', compression_level = 5, distributed_by = ARRAY['region'])""");
        assertThat((String) computeScalar("SHOW CREATE TABLE ao_sales"))
                .contains("append_only = true", "orientation = 'COLUMN'", "compression_type = 'zstd'", "compression_level = 5", "distributed_by = ARRAY['region']");

        // fillfactor is a heap-only property, so append_only must be absent here.
        assertUpdate("CREATE TABLE heap_sales (id bigint) WITH (fillfactor = 70, distributed_replicated = true)");
        assertThat((String) computeScalar("SHOW CREATE TABLE heap_sales"))
                .contains("fillfactor = 70", "distributed_replicated = true")
                .doesNotContain("append_only");

        assertUpdate("CREATE TABLE random_sales (id bigint, amount double) WITH (distributed_randomly = true)");
        assertThat((String) computeScalar("SHOW CREATE TABLE random_sales")).contains("distributed_randomly = true");
        // Dropping the tables leaves the shared server without them for the other tests.
        assertUpdate("DROP TABLE ao_sales");
        assertUpdate("DROP TABLE heap_sales");
        assertUpdate("DROP TABLE random_sales");
    }

    @Test
    void testCreateTableCatalogDefaults()
    {
        // No WITH clause, so every table property comes from the catalog defaults: append-only,
        // column orientation, zlib at level 3, random distribution.
        assertUpdate("CREATE TABLE %s.public.default_sales (id bigint, amount double)".formatted(DEFAULTS_CATALOG));
        assertThat((String) computeScalar("SHOW CREATE TABLE %s.public.default_sales".formatted(DEFAULTS_CATALOG)))
                .contains("append_only = true", "orientation = 'COLUMN'", "compression_type = 'zlib'", "compression_level = 3", "distributed_randomly = true");
        // A table property wins over the catalog default
        assertUpdate("CREATE TABLE %s.public.default_heap (id bigint) WITH (append_only = false, distributed_by = ARRAY['id'])".formatted(DEFAULTS_CATALOG));
        // With append_only = false the table is a heap, so neither the append-only default nor the
        // compression defaults may show up.
        assertThat((String) computeScalar("SHOW CREATE TABLE %s.public.default_heap".formatted(DEFAULTS_CATALOG)))
                .contains("distributed_by = ARRAY['id']")
                .doesNotContain("append_only", "compression");
        assertUpdate("DROP TABLE %s.public.default_sales".formatted(DEFAULTS_CATALOG));
        assertUpdate("DROP TABLE %s.public.default_heap".formatted(DEFAULTS_CATALOG));
    }

    @Test
    void testInvalidTableProperties()
    {
        // 12 lies outside zlib's range of 0 to 9.
        assertCreateFails("append_only = true, compression_type = 'zlib', compression_level = 12",
                "Invalid compression level '12'. The compression level supported for compression type 'zlib' is: [0, 9]");
        assertCreateFails("append_only = true, compression_type = 'lz4'", "Unsupported compression type 'lz4'. Supported types: [ZLIB, ZSTD, NONE]");
        assertCreateFails("fillfactor = 5", "fillfactor must be between 10 and 100");
        assertCreateFails("append_only = true, fillfactor = 50", "fillfactor is only supported for heap tables (append_only=false)");
        // orientation is a storage property, and it is given here without append_only = true.
        assertCreateFails("orientation = 'COLUMN'", "Storage properties require append_only=true");
        assertCreateFails("append_only = true, compression_level = 1", "compression_level requires compression_type");
        // 10000 is within the range but is not a multiple of 8192.
        assertCreateFails("append_only = true, block_size = 10000", "block_size must be a multiple of 8192 between 8192 and 2097152");
        assertCreateFails("distributed_by = ARRAY['nope']", "distributed_by references non-existent column nope");
        assertCreateFails("distributed_by = ARRAY['id'], distributed_randomly = true", "distributed_by cannot be used when distributed_randomly is true");
        assertCreateFails("distributed_randomly = true, distributed_replicated = true", "distributed_randomly cannot be used when distributed_replicated is true");
        assertCreateFails("orientation = 'DIAGONAL'", "Invalid value [DIAGONAL]. Valid values: [ROW, COLUMN]");
        // No failed CREATE TABLE may leave the table bad behind.
        assertThat(computeActual("SHOW TABLES").getOnlyColumnAsSet()).doesNotContain("bad");
    }

    private void assertCreateFails(String properties, String message)
    {
        // The table has only the id column, which is why distributed_by naming nope fails.
        assertThat(query("CREATE TABLE bad (id bigint) WITH (%s)".formatted(properties)))
                .failure().hasMessageContaining(message);
    }

    @Test
    void testRowLevelDmlWithPrimaryKey()
    {
        // Seeded on the server with a primary key, which the connector can use to identify rows.
        server.execute(
                "CREATE TABLE public.dml_pk (id integer PRIMARY KEY, name varchar(10), qty integer)",
                "INSERT INTO public.dml_pk VALUES (1, 'a', 1), (2, 'b', 2), (3, 'c', 3), (4, 'd', 4)");
        assertRowLevelDml("dml_pk");
    }

    @Test
    void testRowLevelDmlWithSegmentAndCtid()
    {
        // DISTRIBUTED RANDOMLY and no key, so rows can only be identified by segment and ctid.
        server.execute(
                "CREATE TABLE public.dml_ctid (id integer, name varchar(10), qty integer) DISTRIBUTED RANDOMLY",
                "INSERT INTO public.dml_ctid VALUES (1, 'a', 1), (2, 'b', 2), (3, 'c', 3), (4, 'd', 4)");
        assertRowLevelDml("dml_ctid");
    }

    @Test
    void testRowLevelDmlWithTrinoRowId()
    {
        String table = DEFAULTS_CATALOG + ".public.dml_row_id";
        assertUpdate("CREATE TABLE %s (id integer, name varchar(10), qty integer) WITH (append_only = false)".formatted(table));
        assertUpdate("INSERT INTO %s VALUES (1, 'a', 1), (2, 'b', 2), (3, 'c', 3), (4, 'd', 4)".formatted(table), 4);
        // SHOW COLUMNS lists only the three declared columns, so __trino_row_id stays hidden from
        // Trino.
        assertThat(computeActual("SHOW COLUMNS FROM " + table).getMaterializedRows()).extracting(row -> row.getField(0)).containsExactly("id", "name", "qty");
        // The system.query pass-through reads the hidden column on the server. Four distinct
        // values mean each inserted row got its own id.
        assertQuery("SELECT * FROM TABLE(%s.system.query(query => 'SELECT count(DISTINCT __trino_row_id) FROM public.dml_row_id'))".formatted(DEFAULTS_CATALOG), "VALUES 4");
        assertRowLevelDml(table);

        // CREATE TABLE AS numbers the rows it wrote when it adds the column
        assertUpdate("CREATE TABLE %s.public.ctas_row_id WITH (append_only = false) AS SELECT * FROM (VALUES (1, 'a'), (2, 'b')) t(id, name)".formatted(DEFAULTS_CATALOG), 2);
        assertQuery("SELECT * FROM TABLE(%s.system.query(query => 'SELECT count(DISTINCT __trino_row_id) FROM public.ctas_row_id'))".formatted(DEFAULTS_CATALOG), "VALUES 2");
        // and to a table whose name needs quoting
        assertUpdate("CREATE TABLE %s.public.\"row id\" (id integer)".formatted(DEFAULTS_CATALOG));
    }

    @Test
    void testRowLevelDmlWithRetriesOrWithoutStaging()
    {
        server.execute(
                "CREATE TABLE public.dml_modes (id integer PRIMARY KEY, name varchar(10), qty integer)",
                "INSERT INTO public.dml_modes VALUES (1, 'a', 1), (2, 'b', 2), (3, 'c', 3), (4, 'd', 4)");
        // With retries the staging rows are applied only for the page sinks that finished
        Session retries = Session.builder(getSession()).setSystemProperty("retry_policy", "QUERY").build();
        // Source (1, 0) matches id 1 with qty 0 and deletes it. (2, 22) updates id 2 to qty 22.
        // (5, 55) has no match and is inserted. That makes 3 rows.
        assertUpdate(retries, """
                MERGE INTO dml_modes t USING (VALUES (1, 0), (2, 22), (5, 55)) s(id, qty) ON t.id = s.id
                WHEN MATCHED AND s.qty = 0 THEN DELETE
                WHEN MATCHED THEN UPDATE SET qty = s.qty
                WHEN NOT MATCHED THEN INSERT VALUES (s.id, 'new', s.qty)""", 3);
        // Without staging tables the merge sink changes the target itself
        Session nonTransactional = Session.builder(getSession()).setCatalogSessionProperty(CATALOG, "non_transactional_merge", "true").build();
        // cos(3) = -0.99 and cos(4) = -0.65 pass, while cos(2) = -0.42 and cos(5) = 0.28 do not.
        // So ids 3 and 4 become 30 and 40.
        assertUpdate(nonTransactional, "UPDATE dml_modes SET qty = qty * 10 WHERE cos(id) < -0.5", 2);
        // Only cos(5) = 0.2837 exceeds 0.28, so just the row inserted by the MERGE is deleted.
        assertUpdate(nonTransactional, "DELETE FROM dml_modes WHERE cos(id) > 0.28", 1);
        assertQuery("SELECT id, name, qty FROM dml_modes", "VALUES (2, 'b', 22), (3, 'c', 30), (4, 'd', 40)");
    }

    @Test
    void testUpdateComputingOnSmallint()
    {
        // The widening cast of qty is not pushed into the scan of the UPDATE's target
        assertUpdate("CREATE TABLE u_stock AS SELECT * FROM (VALUES (1, SMALLINT '5', 'a'), (2, SMALLINT '6', 'b')) t(id, qty, name)", 2);
        // qty + 10 is computed in integer and written back to the smallint column. The result 15
        // fits.
        assertUpdate("UPDATE u_stock SET qty = qty + 10 WHERE id = 1", 1);
        assertQuery("SELECT id, qty FROM u_stock", "VALUES (1, 15), (2, 6)");
    }

    private void assertRowLevelDml(String table)
    {
        // cos() is not pushed down, so these run row by row through the merge staging tables
        assertUpdate("UPDATE %s SET qty = qty * 10 WHERE cos(id) < -0.5".formatted(table), 2);
        assertUpdate("DELETE FROM %s WHERE cos(id) > 0.5".formatted(table), 1);
        assertQuery("SELECT id, name, qty FROM " + table, "VALUES (2, 'b', 2), (3, 'c', 30), (4, 'd', 40)");
        // (2, 0) deletes id 2, (3, 33) updates id 3 with the name merged, and (5, 55) inserts a
        // new row. That makes 3 rows.
        assertUpdate("""
                MERGE INTO %s t USING (VALUES (2, 0), (3, 33), (5, 55)) s(id, qty) ON t.id = s.id
                WHEN MATCHED AND s.qty = 0 THEN DELETE
                WHEN MATCHED THEN UPDATE SET qty = s.qty, name = 'merged'
                WHEN NOT MATCHED THEN INSERT VALUES (s.id, 'new', s.qty)""".formatted(table), 3);
        assertQuery("SELECT id, name, qty FROM " + table, "VALUES (3, 'merged', 33), (4, 'd', 40), (5, 'new', 55)");
    }

    @Test
    void testDdl()
    {
        assertUpdate("CREATE SCHEMA ddl_schema");
        // The schema is new, so the table is created inside it in the default catalog.
        assertUpdate("CREATE TABLE ddl_schema.items (id bigint, name varchar(20))");
        assertUpdate("INSERT INTO ddl_schema.items VALUES (1, 'one'), (2, 'two')", 2);
        assertUpdate("COMMENT ON TABLE ddl_schema.items IS 'the items'");
        assertUpdate("COMMENT ON COLUMN ddl_schema.items.name IS 'item name'");
        assertThat((String) computeScalar("SHOW CREATE TABLE ddl_schema.items")).contains("COMMENT 'the items'", "COMMENT 'item name'");
        assertUpdate("ALTER TABLE ddl_schema.items ADD COLUMN price decimal(10, 2)");
        // The rejected ADD COLUMN leaves the table at three columns, which is why the following
        // SELECT sees only id, name and price.
        assertQueryFails("ALTER TABLE ddl_schema.items ADD COLUMN note varchar COMMENT 'a note'", "This connector does not support adding columns with comments");
        // The column added after the INSERT reads as NULL for the existing rows.
        assertQuery("SELECT id, name, price FROM ddl_schema.items", "VALUES (1, 'one', NULL), (2, 'two', NULL)");
        assertUpdate("ALTER TABLE ddl_schema.items RENAME TO goods");
        assertThat(computeActual("SHOW TABLES FROM ddl_schema").getOnlyColumnAsSet()).containsExactly("goods");
        assertUpdate("TRUNCATE TABLE ddl_schema.goods");
        assertQuery("SELECT count(*) FROM ddl_schema.goods", "VALUES 0");
        // RENAME within a schema works, but a target in another schema is refused.
        assertQueryFails("ALTER TABLE ddl_schema.goods RENAME TO public.goods", "This connector does not support renaming tables across schemas");
        // The table is dropped first, because DROP SCHEMA is run without CASCADE and needs the
        // schema to be empty.
        assertUpdate("DROP TABLE ddl_schema.goods");
        assertUpdate("DROP SCHEMA ddl_schema");
        assertThat(computeActual("SHOW SCHEMAS").getOnlyColumnAsSet()).doesNotContain("ddl_schema");
    }
}
