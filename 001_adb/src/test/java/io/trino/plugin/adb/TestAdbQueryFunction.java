package io.trino.plugin.adb;

import com.google.common.collect.ImmutableMap;
import io.trino.stubs.greenplum.GreenplumStandIn;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

final class TestAdbQueryFunction
        extends AbstractTestQueryFramework
{
    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        GreenplumStandIn greenplum = closeAfterClass(new GreenplumStandIn());
        greenplum.start();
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
                    'ab', 'text', true, '\\x0102ff', '2024-02-29', '13:14:15.678',
                    '2024-02-29 13:14:15.123456', '2024-02-29 13:14:15.678+03', '2024-02-29 13:14:15.123456+00',
                    'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11', '{"k": [1, 2]}', 'happy', 'a=>1, b=>NULL', 12.5, B'1',
                    ARRAY[1, NULL, 3], ARRAY['x', 'y z'])""",
                "INSERT INTO readings (id) VALUES (2)");
        return AdbQueryRunner.createQueryRunner(greenplum, ImmutableMap.of("adb.array-mapping", "AS_ARRAY"), ImmutableMap.of());
    }

    @Test
    void testQueryTableFunction()
    {
        assertThat(query("SELECT * FROM TABLE(adb.system.query(query => 'SELECT * FROM readings ORDER BY id'))"))
                .matches("""
                        VALUES
                        (1, BIGINT '9000000000', REAL '1.5', DOUBLE '2.25', DECIMAL '12345678.91', DECIMAL '1234567890123456789012345.12345',
                         CAST('ab' AS char(3)), CAST('text' AS varchar(20)), true, X'0102ff', DATE '2024-02-29', TIME '13:14:15.678',
                         TIMESTAMP '2024-02-29 13:14:15.123456', TIMESTAMP '2024-02-29 10:14:15.678 UTC', TIMESTAMP '2024-02-29 13:14:15.123456 UTC',
                         UUID 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11', JSON '{"k":[1,2]}', CAST('happy' AS varchar), MAP(ARRAY[CAST('a' AS varchar), 'b'], ARRAY[CAST('1' AS varchar), NULL]),
                         CAST('$12.50' AS varchar), true, ARRAY[1, NULL, 3], ARRAY[CAST('x' AS varchar), 'y z']),
                        (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)""");
    }
}
