/*
 * Turns segment connection settings into a JDBC connection factory backed by the PostgreSQL
 * driver, with OpenTelemetry passed to the factory builder. User and password travel as driver
 * properties, while the credential provider given to the builder is empty. The URL carries only
 * host, port and database.
 */
package io.trino.plugin.adb.connector.cursor.connection;

import com.google.inject.Inject;

import io.opentelemetry.api.OpenTelemetry;
import io.trino.plugin.jdbc.ConnectionFactory;
import io.trino.plugin.jdbc.DriverConnectionFactory;
import io.trino.plugin.jdbc.credential.EmptyCredentialProvider;

import java.util.Properties;

import org.postgresql.Driver;
import org.postgresql.PGProperty;

public class GpCursorSegmentConnectionFactoryProvider
        implements ConnectionFactoryProvider
{
    private final OpenTelemetry openTelemetry;

    @Inject
    public GpCursorSegmentConnectionFactoryProvider(OpenTelemetry openTelemetry)
    {
        this.openTelemetry = openTelemetry;
    }

    public ConnectionFactory get(GpCursorSegmentConnectionConfig connectionConfig)
    {
        Properties connectionProperties = new Properties();
        // The driver's options property sends gp_retrieve_conn=true as a server setting when each
        // connection starts.
        connectionProperties.put(PGProperty.OPTIONS.getName(), "-c gp_retrieve_conn=true");
        // Lets the driver assume the server is at least 9.4.0 and send version-dependent startup
        // parameters without checking first.
        connectionProperties.put(PGProperty.ASSUME_MIN_SERVER_VERSION.getName(), "9.4.0");
        connectionProperties.put(PGProperty.USER.getName(), connectionConfig.user());
        connectionProperties.put(PGProperty.PASSWORD.getName(), connectionConfig.password());
        return DriverConnectionFactory.builder(new Driver(), this.createJdbcConnectionUrl(connectionConfig),
                       new EmptyCredentialProvider()).setConnectionProperties(connectionProperties)
                .setOpenTelemetry(this.openTelemetry).build();
    }

    private String createJdbcConnectionUrl(GpCursorSegmentConnectionConfig connectionConfig)
    {
        return String.format("jdbc:postgresql://%s:%d/%s", connectionConfig.host(), connectionConfig.port(),
                connectionConfig.database());
    }
}
