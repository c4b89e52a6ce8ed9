/*
 * Checks that queries through the Aerospike connector return the right rows when key lookups,
 * digest lookups, secondary-index predicates, bin filters, limits and projections can be pushed to
 * the server. createQueryRunner starts a server, fills the sets people, keyless and mixed, builds
 * two secondary indexes and writes a JSON table description for mixed, all before any test runs.
 * The tests only read this data, so their results do not depend on the order they run in. Each
 * expected value follows from the seeded data; for example, record i of people has n = i, s = "v"
 * + i, d = i / 2.0 and b = (i is even).
 */
package io.trino.plugin.aerospike;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.Bin;
import com.aerospike.client.IAerospikeClient;
import com.aerospike.client.Key;
import com.aerospike.client.policy.WritePolicy;
import com.aerospike.client.query.IndexType;
import com.google.common.collect.ImmutableMap;

import io.trino.Session;
import io.trino.stubs.aerospike.AerospikeStandIn;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.MaterializedRow;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;

import static io.trino.plugin.aerospike.AerospikeQueryRunner.NAMESPACE;
import static org.assertj.core.api.Assertions.assertThat;

public class TestAerospikePushdown
        extends AbstractTestQueryFramework
{
    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        // Both the server and the client go through closeAfterClass, so they are closed after the
        // last test. The server is started before the client is built because the client connects
        // to the host and port given to its constructor.
        AerospikeStandIn standIn = closeAfterClass(new AerospikeStandIn());
        standIn.start();
        IAerospikeClient client = closeAfterClass(new AerospikeClient(standIn.getHost(), standIn.getPort()));
        // With sendKey set, the user key is stored with each record, so scans can return __key;
        // the keyless record below is written with the default policy to cover the opposite case.
        WritePolicy sendKey = new WritePolicy();
        sendKey.sendKey = true;
        for (long i = 0; i < 100; i++) {
            // Worked example: record 7 gets n = 7, s = "v7", d = 3.5 and b = false. The same Key
            // for 7 is used later to compute the digest.
            client.put(sendKey, new Key(NAMESPACE, "people", i), new Bin("n", i), new Bin("s", "v" + i), new Bin("d", i / 2.0), new Bin("b", i % 2 == 0));
        }
        // stored without its key, as the client does by default
        client.put(null, new Key(NAMESPACE, "keyless", "k1"), new Bin("n", 1000));
        // The two mixed records swap bin types, with m a number and t a string in record 1 and the
        // reverse in record 2, so testStrictSchemas can see how each catalog treats values that do
        // not match the declared column types.
        client.put(sendKey, new Key(NAMESPACE, "mixed", 1), new Bin("m", 5), new Bin("t", "x"));
        client.put(sendKey, new Key(NAMESPACE, "mixed", 2), new Bin("m", "five"), new Bin("t", 7));
        // waitTillComplete blocks until each index is built, so the index tests never run against
        // an index that is still being created.
        client.createIndex(null, NAMESPACE, "people", "idx_n", "n", IndexType.NUMERIC).waitTillComplete();
        client.createIndex(null, NAMESPACE, "people", "idx_s", "s", IndexType.STRING).waitTillComplete();

        Path descriptions = Files.createTempDirectory("aerospike-tables");
        // The description fixes mixed's columns as __key bigint, m bigint and t varchar, whatever
        // bin types the records actually hold.
        Files.writeString(descriptions.resolve("mixed.json"), """
                {"schemaName": "test", "tableName": "mixed", "columns": [
                    {"name": "__key", "type": "bigint"}, {"name": "m", "type": "bigint"}, {"name": "t", "type": "varchar"}]}
                """);
        Map<String, String> catalog = ImmutableMap.of(
                "connector.name", "aerospike",
                "aerospike.table-desc-dir", descriptions.toString());
        // All three catalogs share the table-description directory. aerospike_fine adds
        // aerospike.split-number = 8192 and aerospike_strict adds aerospike.strict-schemas = true;
        // unqualified table names in the tests resolve to the aerospike catalog.
        return AerospikeQueryRunner.createQueryRunner(
                standIn,
                ImmutableMap.of(
                        "aerospike", catalog,
                        "aerospike_fine", ImmutableMap.<String, String>builder().putAll(catalog).put("aerospike.split-number", "8192").buildOrThrow(),
                        "aerospike_strict", ImmutableMap.<String, String>builder().putAll(catalog).put("aerospike.strict-schemas", "true").buildOrThrow()),
                ImmutableMap.of(),
                ImmutableMap.of());
    }

    @Test
    public void testKeyLookups()
    {
        assertQuery("SELECT n FROM people WHERE __key = 5", "VALUES 5");
        // Key 999 was never written, so the IN list matches only keys 1 and 2.
        assertQuery("SELECT __key FROM people WHERE __key IN (1, 2, 999)", "VALUES 1, 2");
        assertQuery("SELECT __key FROM people WHERE __key IN (1, 2) AND s = 'v2'", "VALUES 2");
        // The Key constructor computes the record digest locally, and the hex text of that digest
        // is used as the __digest literal; the key must be a long, as in the put above, to produce
        // the same digest.
        String digest = HexFormat.of().formatHex(new Key(NAMESPACE, "people", 7L).digest);
        assertQuery("SELECT n FROM people WHERE __digest = '" + digest + "'", "VALUES 7");
        // A scan returns no key for a record stored without it; a lookup by key finds the record.
        assertQuery("SELECT n FROM keyless WHERE __key = 'k1'", "VALUES 1000");
    }

    @Test
    public void testSecondaryIndexes()
    {
        // __sindex lists the two indexes created in createQueryRunner.
        assertQuery("SELECT index_name, bin_name, index_type FROM \"__sindex\"", "VALUES ('idx_n', 'n', 'NUMERIC'), ('idx_s', 's', 'STRING')");
        assertQuery("SELECT __key FROM people WHERE n BETWEEN 10 AND 12", "VALUES 10, 11, 12");
        assertQuery("SELECT __key FROM people WHERE s = 'v42'", "VALUES 42");
        // Only i = 4 satisfies all three conjuncts: s = 'v4' picks key 4, and 3 < 4 < 90.
        assertQuery("SELECT __key FROM people WHERE n > 3 AND n < 90 AND s = 'v4'", "VALUES 4");
        // Setting sindex_name forces idx_s even though idx_n could also serve n = 3; the answer
        // must stay the same.
        Session forced = Session.builder(getSession())
                .setCatalogSessionProperty("aerospike", "sindex_name", "idx_s")
                .build();
        assertQuery(forced, "SELECT __key FROM people WHERE n = 3 AND s = 'v3'", "VALUES 3");
    }

    @Test
    public void testFilterLimitAndProjection()
    {
        // d = i / 2.0 > 40.0 holds for i = 81 through 99, which is 19 records.
        assertQuery("SELECT count(*) FROM people WHERE d > 40.0", "VALUES 19");
        // b is true for the even i from 0 through 98, which is 50 records.
        assertQuery("SELECT count(*) FROM people WHERE b", "VALUES 50");
        assertQuery("SELECT __key FROM people WHERE n < 2 OR n >= 98", "VALUES 0, 1, 98, 99");
        assertQuery("SELECT __key FROM people WHERE n > 96 AND n <> 98", "VALUES 97, 99");
        // Key 200 does not exist. Of v1 and v3, only 'v3' sorts after 'v2', so it is the only
        // string returned.
        assertQuery("SELECT s FROM people WHERE n IN (1, 3, 200) AND s > 'v2'", "VALUES 'v3'");
        assertQuery("SELECT count(*) FROM (SELECT __key FROM people LIMIT 7)", "VALUES 7");
        // A limit larger than the 100 stored records returns all of them.
        assertQuery("SELECT count(*) FROM (SELECT __key FROM people LIMIT 1000)", "VALUES 100");
    }

    @Test
    public void testSubPartitionSplits()
    {
        // The count of 100, the 100 distinct keys and the sum 0 + 1 + ... + 99 = 4950 show that
        // the finer splits neither drop nor repeat records.
        assertQuery("SELECT count(*), count(DISTINCT __key), sum(n) FROM aerospike_fine.test.people", "VALUES (100, 100, 4950)");
    }

    @Test
    public void testTableStatistics()
    {
        // In SHOW STATS output the summary row is the one whose column name is null; the field at
        // index 4 is its row count.
        MaterializedRow summary = computeActual("SHOW STATS FOR people").getMaterializedRows().stream()
                .filter(row -> row.getField(0) == null)
                .findFirst()
                .orElseThrow();
        assertThat(summary.getField(4)).isEqualTo(100.0);
    }

    @Test
    public void testStrictSchemas()
    {
        // Under strict schemas, record 2's m (a string) and t (a number) do not match bigint and
        // varchar, so both read as NULL.
        assertQuery("SELECT __key, m, t FROM aerospike_strict.test.mixed", "VALUES (1, 5, 'x'), (2, NULL, NULL)");
        // Without strict schemas, the number in record 2's t is read into the varchar column as
        // '7'.
        assertQuery("SELECT __key, t FROM mixed", "VALUES (1, 'x'), (2, '7')");
    }
}
