/*
 * Builds the gpfdist URL an external table points at, from the server config and the HTTP server's
 * external URI. Enabling SSL switches both the scheme to gpfdists and the source URI to HTTPS. A
 * positive configured external port overrides the URI's port.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

import com.google.inject.Inject;

import io.airlift.http.server.HttpServerInfo;
import io.trino.plugin.adb.connector.protocol.gpfdist.server.GpfdistServerConfig;

import java.net.URI;

public class GpfdistLocationFactoryImpl implements GpfdistLocationFactory {
    private final GpfdistServerConfig config;
    private final HttpServerInfo httpServerInfo;

    @Inject
    public GpfdistLocationFactoryImpl(GpfdistServerConfig config, HttpServerInfo httpServerInfo) {
        this.config = config;
        this.httpServerInfo = httpServerInfo;
    }

    @Override
    public String create(String externalTableName, ExternalTableType externalTableType) {
        String protocol = config.isServerSslEnabled() ? "gpfdists" : "gpfdist";
        URI uri = config.isServerSslEnabled() ? httpServerInfo.getHttpsExternalUri() : httpServerInfo.getHttpExternalUri();
        String host = uri.getHost();
        // A configured port of zero or less counts as unset, so the URI's own port is used.
        int port = config.getServerExternalPort() > 0 ? config.getServerExternalPort() : uri.getPort();

        return String.format("%s://%s:%d/gpfdist/%s/%s", protocol, host, port, getOperationPath(externalTableType),
                externalTableName);
    }

    private String getOperationPath(ExternalTableType externalTableType) {
        return switch (externalTableType) {
            case READABLE -> "read";
            case WRITABLE -> "write";
            // Only reached for a type other than READABLE or WRITABLE.
            default -> throw new IllegalArgumentException("Unsupported external table type: " + externalTableType);
        };
    }

}
