/*
 * Checks the audit-log event listener end to end: it writes a set, reads it, runs a query on a
 * missing set, then polls the log file for the line of each query. Each line is tab-separated with
 * eight fields, where field 5 holds the query text and field 4 the outcome.
 */
package io.trino.plugin.aerospike;

import com.google.common.collect.ImmutableMap;

import io.trino.stubs.aerospike.AerospikeStandIn;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import static org.assertj.core.api.Assertions.assertThat;

public class TestAerospikeAuditLog
        extends AbstractTestQueryFramework
{
    private Path auditLog;

    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        AerospikeStandIn standIn = closeAfterClass(new AerospikeStandIn());
        standIn.start();
        // A new temporary directory per class keeps lines of earlier runs out of the file.
        auditLog = Files.createTempDirectory("aerospike-audit").resolve("audit.log");
        return AerospikeQueryRunner.createQueryRunner(
                standIn,
                ImmutableMap.of("aerospike", ImmutableMap.of("connector.name", "aerospike")),
                ImmutableMap.of(
                        "event-listener.name", "aerospike-audit-log",
                        "audit-log.path", auditLog.toString(),
                        "audit-log.max-size", "1048576",
                        "audit-log.max-history", "2"),
                ImmutableMap.of());
    }

    @Test
    public void testAuditLog()
            throws Exception
    {
        assertUpdate("CREATE TABLE audited AS SELECT BIGINT '1' __key, 'a' s", 1);
        computeActual("SELECT s FROM audited");
        assertQueryFails("SELECT s FROM no_such_set", ".*does not exist.*");

        String[] success = awaitLine("SELECT s FROM audited");
        // Field 0 must parse as an ISO instant; the rest are compared in order, with field 3, the
        // query id, checked separately by pattern.
        assertThat(Instant.parse(success[0])).isBefore(Instant.now());
        assertThat(success).hasSize(8);
        assertThat(List.of(success).subList(1, 8)).containsExactly(
                "user", "test.audited", success[3], "success", "SELECT s FROM audited", "1", "");
        assertThat(success[3]).matches("\\d{8}_\\d{6}_\\d{5}_\\w{5}");

        String[] failure = awaitLine("SELECT s FROM no_such_set");
        assertThat(failure[4]).isEqualTo("failure");

        // A query over several lines keeps to one record
        computeActual("SELECT s\n\tFROM audited");
        // The text is matched with its newline and tab written as backslash sequences, and eight
        // fields show the raw tab did not split the line.
        assertThat(awaitLine("SELECT s\\n\\tFROM audited")).hasSize(8);
    }

    private String[] awaitLine(String query)
            throws Exception
    {
        // With more than one file of history, the current file is numbered 0.
        Path current = Path.of(auditLog + ".0");
        // Polls up to 100 times with 100 ms sleeps, about ten seconds, before failing.
        for (int attempt = 0; attempt < 100; attempt++) {
            if (Files.exists(current)) {
                Optional<String[]> line = Files.readAllLines(current).stream()
                        .map(text -> text.split("\t", -1))
                        .filter(fields -> fields.length > 5 && fields[5].equals(query))
                        .findFirst();
                if (line.isPresent()) {
                    return line.get();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No audit line for " + query + " in " + auditLog);
    }
}
