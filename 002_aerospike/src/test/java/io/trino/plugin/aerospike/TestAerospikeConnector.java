/*
 * Runs SQL through the connector against an AerospikeStandIn seeded with 300 records in set scan,
 * checking listing, column types, reads over seven splits, typed writes and two rejected writes.
 */
package io.trino.plugin.aerospike;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.Bin;
import com.aerospike.client.IAerospikeClient;
import com.aerospike.client.Key;
import com.aerospike.client.policy.WritePolicy;
import com.google.common.collect.ImmutableMap;

import io.trino.stubs.aerospike.AerospikeStandIn;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;

import static io.trino.plugin.aerospike.AerospikeQueryRunner.NAMESPACE;
import static org.assertj.core.api.Assertions.assertThat;

public class TestAerospikeConnector
        extends AbstractTestQueryFramework
{
    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        AerospikeStandIn standIn = closeAfterClass(new AerospikeStandIn());
        standIn.start();
        IAerospikeClient client = closeAfterClass(new AerospikeClient(standIn.getHost(), standIn.getPort()));
        WritePolicy policy = new WritePolicy();
        // sendKey stores each user key with the record, so the scan can return it in __key.
        policy.sendKey = true;
        for (long i = 0; i < 300; i++) {
            // Record i gets n = i, s = "v" + i and d = i / 2.0; record 7, for example, is (7, 7,
            // 'v7', 3.5).
            client.put(policy, new Key(NAMESPACE, "scan", i), new Bin("n", i), new Bin("s", "v" + i), new Bin("d", i / 2.0));
        }
        // 7 splits of 586 partitions, the last one shorter
        return AerospikeQueryRunner.createQueryRunner(standIn, ImmutableMap.of("connector.name", "aerospike", "aerospike.split-number", "7"));
    }

    @Test
    public void testMetadata()
    {
        assertThat(computeActual("SHOW SCHEMAS FROM aerospike").getOnlyColumnAsSet()).contains(NAMESPACE);
        assertThat(computeActual("SHOW TABLES FROM aerospike." + NAMESPACE).getOnlyColumnAsSet()).contains("scan", "__sindex");
        // containsExactly also checks order: __key first, the bins in name order d, n, s, and
        // __digest last.
        assertThat(computeActual("DESCRIBE scan").getMaterializedRows().stream()
                .map(row -> row.getField(0) + " " + row.getField(1)))
                .containsExactly("__key bigint", "d double", "n bigint", "s varchar", "__digest varchar");
    }

    @Test
    public void testSelect()
    {
        // The expected rows are rebuilt from sequence 0..299 with the same formulas as the seeding
        // loop, so every record must come back exactly once across the splits.
        assertThat(query("SELECT __key, n, s, d FROM scan"))
                .matches("SELECT x, x, 'v' || CAST(x AS varchar), x / 2e0 FROM UNNEST(sequence(BIGINT '0', 299)) t(x)");
        // Each digest is 40 characters and all 300 differ.
        assertThat(query("SELECT count(DISTINCT __digest) FROM scan WHERE length(__digest) = 40"))
                .matches("VALUES BIGINT '300'");
    }

    @Test
    public void testCreateTableAsAndInsert()
    {
        // Round-trips bigint, double, varchar, boolean, varbinary and json values, including an
        // empty varbinary and an empty JSON object in the inserted row.
        assertUpdate("CREATE TABLE written AS SELECT * FROM (VALUES " +
                "(BIGINT '1', 2.5e0, 'a', true, X'0102', JSON '{\"k\":[1,2]}'), " +
                "(2, -1e0, 'b', false, X'FF', JSON '[3]')) t(__key, d, s, b, v, j)", 2);
        assertUpdate("INSERT INTO written (__key, d, s, b, v, j) VALUES (3, 0e0, 'c', true, X'', JSON '{}')", 1);
        assertThat(query("SELECT __key, d, s, b, v, j FROM written"))
                .matches("VALUES (BIGINT '1', 2.5e0, VARCHAR 'a', true, X'0102', JSON '{\"k\":[1,2]}'), " +
                        "(2, -1e0, 'b', false, X'FF', JSON '[3]'), " +
                        "(3, 0e0, 'c', true, X'', JSON '{}')");
    }

    @Test
    public void testWriteMistakes()
    {
        assertUpdate("CREATE TABLE mistakes AS SELECT BIGINT '1' __key, 'a' s", 1);
        // Naming __digest in an INSERT and writing rows without __key must both be refused with
        // these messages.
        assertQueryFails("INSERT INTO mistakes (__key, __digest, s) VALUES (2, 'ab', 'x')", "Forbidden digest reference in the INSERT query");
        assertQueryFails("CREATE TABLE keyless AS SELECT 'x' s", "Every row needs a record key in column __key");
    }
}
