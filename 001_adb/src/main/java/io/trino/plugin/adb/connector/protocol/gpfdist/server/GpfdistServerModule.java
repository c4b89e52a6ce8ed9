package io.trino.plugin.adb.connector.protocol.gpfdist.server;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.airlift.http.server.HttpServer;
import io.airlift.http.server.HttpServerConfig;
import io.airlift.http.server.HttpServerInfo;
import io.airlift.http.server.HttpServerProvider;
import io.airlift.http.server.HttpsConfig;
import io.airlift.jaxrs.JaxrsBinder;
import io.airlift.jaxrs.JaxrsModule;
import io.airlift.json.JsonModule;
import io.airlift.node.NodeInfo;

import jakarta.servlet.Servlet;

import java.util.Optional;
import java.util.Set;

/**
 * Runs a separate airlift HTTP server that exposes only GpfdistResource, with its own JSON and
 * JAX-RS modules installed.
 */
public class GpfdistServerModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        super.install(new JsonModule());
        super.install(new JaxrsModule());

        ConfigBinder.configBinder(binder).bindConfig(GpfdistServerConfig.class);

        JaxrsBinder.jaxrsBinder(binder).bind(GpfdistResource.class);
    }

    @Provides
    @Singleton
    public static HttpServerConfig getHttpConfig(GpfdistServerConfig config)
    {
        // Exactly one of HTTP and HTTPS is enabled, chosen by the SSL flag. Request logging is
        // off.
        return new HttpServerConfig()
                .setHttpEnabled(!config.isServerSslEnabled())
                .setHttpsEnabled(config.isServerSslEnabled())
                .setLogEnabled(false)
                .setHttpPort(config.getServerPort());
    }

    @Provides
    @Singleton
    public static Optional<HttpsConfig> getHttpsConfig(GpfdistServerConfig config)
    {
        // Empty disables HTTPS in the provider; with SSL off, the keystore and truststore settings
        // are ignored.
        if (!config.isServerSslEnabled()) {
            return Optional.empty();
        }
        return Optional.of(
                new HttpsConfig()
                        .setHttpsPort(config.getServerPort())
                        .setKeystorePath(config.getServerSslKeystorePath())
                        .setKeystorePassword(config.getServerSslKeystorePassword())
                        .setTrustStorePath(config.getServerSslTrustStorePath())
                        .setTrustStorePassword(config.getServerSslTrustStorePassword()));
    }

    @Provides
    @Singleton
    public static HttpServerProvider getHttpServerProvider(
            HttpServerConfig httpConfig,
            Optional<HttpsConfig> httpsConfig,
            Servlet servlet,
            NodeInfo nodeInfo,
            HttpServerInfo httpServerInfo)
    {
        // ClientCertificate.NONE means segments are never asked for client certificates, even when
        // HTTPS is on.
        return new HttpServerProvider(
                httpServerInfo,
                nodeInfo,
                httpConfig,
                httpsConfig,
                servlet,
                Set.of(),
                Set.of(),
                false,
                false,
                false,
                HttpServer.ClientCertificate.NONE,
                Optional.empty(),
                Optional.empty());
    }
}
