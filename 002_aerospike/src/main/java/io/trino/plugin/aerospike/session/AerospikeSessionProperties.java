/*
 * Declares the catalog's three string session properties and turns the two credential ones into
 * AuthDetails for a session, so code that holds only a ConnectorSession can pick the matching
 * cluster client.
 */
package io.trino.plugin.aerospike.session;

import com.google.common.collect.ImmutableList;

import io.trino.plugin.base.session.SessionPropertiesProvider;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.session.PropertyMetadata;

import java.util.List;
import java.util.Optional;

import static io.trino.spi.session.PropertyMetadata.stringProperty;

/**
 * Session properties of the catalog: the secondary index to use, and the cluster credentials of
 * the session.
 */
public class AerospikeSessionProperties
        implements SessionPropertiesProvider
{
    public static final String SINDEX_NAME = "sindex_name";
    public static final String CLIENT_POLICY_USER = "client_policy_user";
    public static final String CLIENT_POLICY_PASSWORD = "client_policy_password";

    /**
     * Every property defaults to null, so an unset one reads back as null; only the password
     * passes true as the last argument, which marks it hidden.
     */
    private final List<PropertyMetadata<?>> sessionProperties = ImmutableList.of(
            stringProperty(SINDEX_NAME, "Secondary index to query the set with", null, false),
            stringProperty(CLIENT_POLICY_USER, "Cluster user of this session", null, false),
            stringProperty(CLIENT_POLICY_PASSWORD, "Password of the session's cluster user", null, true));

    @Override
    public List<PropertyMetadata<?>> getSessionProperties()
    {
        return sessionProperties;
    }

    public static AuthDetails getAuthDetails(ConnectorSession session)
    {
        // An unset user or password becomes Optional.empty rather than null, which AuthDetails
        // requires; each is read on its own, so one can be set without the other.
        return new AuthDetails(
                Optional.ofNullable(session.getProperty(CLIENT_POLICY_USER, String.class)),
                Optional.ofNullable(session.getProperty(CLIENT_POLICY_PASSWORD, String.class)));
    }
}
