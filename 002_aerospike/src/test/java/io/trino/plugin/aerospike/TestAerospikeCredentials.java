/*
 * Checks that a cluster needing a login is reached only with credentials from the session
 * properties: the right ones create and read a set, while a wrong password and no credentials each
 * fail with the cluster's message.
 */
package io.trino.plugin.aerospike;

import com.google.common.collect.ImmutableMap;

import io.trino.Session;
import io.trino.stubs.aerospike.AerospikeStandIn;
import io.trino.testing.AbstractTestQueryFramework;
import io.trino.testing.QueryRunner;
import org.junit.jupiter.api.Test;

import static io.trino.plugin.aerospike.AerospikeQueryRunner.NAMESPACE;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

public class TestAerospikeCredentials
        extends AbstractTestQueryFramework
{
    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        AerospikeStandIn standIn = closeAfterClass(new AerospikeStandIn("alice", "secret"));
        standIn.start();
        // The catalog sets no user or password, so every query depends on the session properties.
        return AerospikeQueryRunner.createQueryRunner(standIn, ImmutableMap.of("connector.name", "aerospike"));
    }

    @Test
    public void testSessionCredentials()
    {
        Session alice = credentials("alice", "secret");
        assertUpdate(alice, "CREATE TABLE secured AS SELECT BIGINT '1' __key, 'a' s", 1);
        assertQuery(alice, "SELECT __key, s FROM secured", "VALUES (1, 'a')");
        assertThatThrownBy(() -> computeActual(credentials("alice", "wrong"), "SHOW TABLES FROM " + NAMESPACE))
                .hasMessageContaining("Login failed");
        // The default session has neither property.
        assertThatThrownBy(() -> computeActual("SHOW TABLES FROM " + NAMESPACE))
                .hasMessageContaining("not authenticated");
    }

    /**
     * Sets the two catalog session properties that getAuthDetails reads; each distinct pair gets
     * its own client.
     */
    private Session credentials(String user, String password)
    {
        return Session.builder(getSession())
                .setCatalogSessionProperty("aerospike", "client_policy_user", user)
                .setCatalogSessionProperty("aerospike", "client_policy_password", password)
                .build();
    }
}
