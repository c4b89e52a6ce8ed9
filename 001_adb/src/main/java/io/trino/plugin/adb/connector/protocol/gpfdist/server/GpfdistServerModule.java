/*
 * Sets up a standalone airlift HTTP server for the gpfdist endpoints: it installs JSON and JAX-RS
 * support, binds GpfdistServerConfig and registers GpfdistResource. The provider methods turn that
 * config into airlift's server settings, so that exactly one listener runs: plain HTTP on the
 * configured port when SSL is off, HTTPS on that same port when it is on.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.server;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.airlift.http.server.HttpConfig;
import io.airlift.http.server.HttpServer;
import io.airlift.http.server.HttpServerBinder.HttpResourceBinding;
import io.airlift.http.server.HttpServerConfig;
import io.airlift.http.server.HttpsConfig;
import io.airlift.http.server.ServerFeature;
import io.airlift.jaxrs.JaxrsBinder;
import io.airlift.jaxrs.JaxrsModule;
import io.airlift.json.JsonModule;

import jakarta.servlet.Filter;

import org.eclipse.jetty.util.ssl.SslContextFactory;

import java.util.Optional;

import static com.google.inject.multibindings.Multibinder.newSetBinder;
import static com.google.inject.multibindings.OptionalBinder.newOptionalBinder;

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

        // The server is built by airlift's HttpServerProvider from these keys: no filters, resources
        // or features, and segments are never asked for client certificates, even when HTTPS is on.
        newSetBinder(binder, Filter.class);
        newSetBinder(binder, HttpResourceBinding.class);
        newSetBinder(binder, ServerFeature.class);
        newOptionalBinder(binder, SslContextFactory.Server.class);
        binder.bind(HttpServer.ClientCertificate.class).toInstance(HttpServer.ClientCertificate.NONE);
    }

    @Provides
    @Singleton
    public static HttpServerConfig getHttpConfig(GpfdistServerConfig config)
    {
        // Request logging is off; for example ssl.enabled=false gives HTTP on and HTTPS off, and
        // true gives the reverse.
        return new HttpServerConfig()
                .setHttpEnabled(!config.isServerSslEnabled())
                .setHttpsEnabled(config.isServerSslEnabled())
                .setLogEnabled(false);
    }

    @Provides
    @Singleton
    public static Optional<HttpConfig> getHttpPortConfig(GpfdistServerConfig config)
    {
        // Plain HTTP listens on the configured port only when SSL is off.
        if (config.isServerSslEnabled()) {
            return Optional.empty();
        }
        // Example: SSL off with port 0 yields an HTTP port of 0, which the port's config
        // description states picks a random free port.
        return Optional.of(new HttpConfig().setHttpPort(config.getServerPort()));
    }

    @Provides
    @Singleton
    public static Optional<HttpsConfig> getHttpsConfig(GpfdistServerConfig config)
    {
        if (!config.isServerSslEnabled()) {
            return Optional.empty();
        }
        // Example: SSL on with port 8443 yields HTTPS on 8443 with the configured keystore and
        // truststore, while getHttpPortConfig returns empty; null store paths or passwords are
        // passed through as they are.
        return Optional.of(
                new HttpsConfig()
                        .setHttpsPort(config.getServerPort())
                        .setKeystorePath(config.getServerSslKeystorePath())
                        .setKeystorePassword(config.getServerSslKeystorePassword())
                        .setTrustStorePath(config.getServerSslTrustStorePath())
                        .setTrustStorePassword(config.getServerSslTrustStorePassword()));
    }
}
