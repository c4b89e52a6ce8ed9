/*
 * Starts an embedded HTTP server and hands out upload sinks that are reachable under the server's
 * advertised base URI. The constructor builds node info and the http-server properties (worker
 * thread counts and the first free port at or above the configured one). It then starts an airlift
 * Bootstrap whose Guice bindings feed the upload registry and the session registry to the
 * streaming servlet. createSink normalizes a path, registers it with the shared upload registry
 * and wraps the result, so closing the sink unregisters that path. close acts only on its first
 * call: it closes the registry and then stops the lifecycle manager.
 */
package io.trino.plugin.greengagedb.gpfdist.server;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Injector;
import com.google.inject.Scopes;

import io.airlift.bootstrap.Bootstrap;
import io.airlift.bootstrap.LifeCycleManager;
import io.airlift.http.server.HttpServerInfo;
import io.airlift.http.server.HttpServerModule;
import io.airlift.log.Logger;
import io.airlift.node.NodeConfig;
import io.airlift.node.NodeInfo;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Tracer;
import io.trino.plugin.greengagedb.config.GreengageDbGpfdistServerConfig;
import io.trino.plugin.greengagedb.gpfdist.stream.GreengageDbStreamingServlet;
import io.trino.plugin.greengagedb.gpfdist.stream.SessionRegistry;

import jakarta.servlet.Servlet;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.Objects.requireNonNull;
import static java.util.Objects.requireNonNullElse;

public class GreengageDbGpfdistServer
        implements Closeable
{
    private static final Logger log = Logger.get(GreengageDbGpfdistServer.class);

    /**
     * Automatic sizing is processors times 32, clamped to the range 128 to 512, and the minimum
     * pool is capped at 16 threads.
     */
    private static final int AUTOMATIC_THREAD_POOL_MULTIPLIER = 32;
    private static final int MIN_AUTOMATIC_THREAD_POOL_SIZE = 128;
    private static final int MAX_AUTOMATIC_THREAD_POOL_SIZE = 512;
    private static final int MAX_MIN_THREAD_POOL_SIZE = 16;

    private final GreengageDbGpfdistUploadRegistry uploadRegistry;
    private final LifeCycleManager lifeCycleManager;
    private final URI baseUri;
    /**
     * Makes close() run its shutdown steps at most once, even under concurrent calls.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    public GreengageDbGpfdistServer(GreengageDbGpfdistServerConfig config, SessionRegistry streamingRegistry)
    {
        requireNonNull(config, "config is null");
        // The registry is built before the Bootstrap because the same instance is bound into the
        // injector below and is also used directly by createSink and close.
        uploadRegistry = new GreengageDbGpfdistUploadRegistry(config);
        requireNonNull(streamingRegistry, "streamingRegistry is null");

        NodeInfo nodeInfo = buildNodeInfo(config);
        Map<String, String> properties = buildHttpServerProperties(config);

        Bootstrap app = new Bootstrap(
                new HttpServerModule(),
                binder -> {
                    // A no-op OpenTelemetry satisfies the Tracer and OpenTelemetry dependencies
                    // without exporting any traces.
                    OpenTelemetry openTelemetry = OpenTelemetry.noop();
                    binder.bind(OpenTelemetry.class).toInstance(openTelemetry);
                    binder.bind(Tracer.class).toInstance(openTelemetry.getTracer("greengagedb_gpfdist"));
                    binder.bind(NodeInfo.class).toInstance(nodeInfo);
                    binder.bind(GreengageDbGpfdistUploadRegistry.class).toInstance(uploadRegistry);
                    binder.bind(SessionRegistry.class).toInstance(streamingRegistry);
                    binder.bind(GreengageDbStreamingServlet.class).in(Scopes.SINGLETON);
                    // The Servlet binding links to the singleton-scoped servlet class, so both
                    // bindings resolve to one servlet instance.
                    binder.bind(Servlet.class).to(GreengageDbStreamingServlet.class).in(Scopes.SINGLETON);
                });

        // Logging setup is left to the host process, the built map is supplied as the required
        // configuration, and initialize() starts the lifecycle so the server is listening when
        // this returns.
        Injector injector = app
                .doNotInitializeLogging()
                .setRequiredConfigurationProperties(properties)
                .initialize();

        lifeCycleManager = injector.getInstance(LifeCycleManager.class);
        HttpServerInfo httpServerInfo = injector.getInstance(HttpServerInfo.class);

        String advertisedHost = resolveAdvertisedHost(config.getBindAddress(), config.getExternalHost());
        URI boundUri = config.isHttpsEnabled() ? httpServerInfo.getHttpsUri() : httpServerInfo.getHttpUri();
        String scheme = config.isHttpsEnabled() ? "https" : "http";
        baseUri = URI.create(scheme + "://" + advertisedHost + ":" + boundUri.getPort());
        log.info("gpfdist server started at %s (bind=%s:%s https=%s)", baseUri, config.getBindAddress(), boundUri.getPort(), config.isHttpsEnabled());
    }

    static Map<String, String> buildHttpServerProperties(GreengageDbGpfdistServerConfig config)
    {
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // Examples with an auto-sized pool: 8 processors give 256 max and 16 min threads, 2
        // processors give 64, which is raised to 128, and 32 processors give 1024, which is capped
        // at 512.
        int threads = resolveThreadPoolSize(config.getThreadPoolSize(), availableProcessors);
        int minThreads = Math.min(MAX_MIN_THREAD_POOL_SIZE, threads);
        String threadSource = config.getThreadPoolSize() == 0 ? "auto" : "config";
        log.info("gpfdist HTTP worker threads: source=%s min=%s max=%s availableProcessors=%s", threadSource, minThreads, threads, availableProcessors);

        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

        int port = config.getPort();
        // The probe socket is closed again before the HTTP server binds, so the port is only known
        // to be free at probe time.
        port = getNextAvailablePort(port);

        // With HTTPS the plain HTTP connector is turned off, and a missing keystore path or key
        // fails startup with IllegalStateException.
        if (config.isHttpsEnabled()) {
            builder.put("http-server.http.enabled", "false")
                    .put("http-server.https.enabled", "true")
                    .put("http-server.https.port", String.valueOf(port))
                    .put("http-server.https.keystore.path", config.getHttpsKeystorePath()
                            .orElseThrow(() -> new IllegalStateException("gpfdist HTTPS requires greengagedb.gpfdist.server.https.keystore-path")))
                    .put("http-server.https.keystore.key", config.getHttpsKeystoreKey()
                            .orElseThrow(() -> new IllegalStateException("gpfdist HTTPS requires greengagedb.gpfdist.server.https.keystore-key")));
        }
        else {
            builder.put("http-server.http.enabled", "true")
                    .put("http-server.http.port", String.valueOf(port))
                    .put("http-server.https.enabled", "false");
        }
        builder.put("http-server.log.enabled", String.valueOf(config.isHttpLogEnabled()))
                .put("http-server.show-stack-trace", String.valueOf(config.isHttpShowStackTrace()))
                .put("http-server.compression.enabled", String.valueOf(config.isHttpCompressionEnabled()))
                .put("http-server.threads.max", String.valueOf(threads))
                .put("http-server.threads.min", String.valueOf(minThreads))
                .put(config.isHttpsEnabled() ? "http-server.https.accept-queue-size" : "http-server.http.accept-queue-size", String.valueOf(config.getHttpAcceptQueueSize()))
                .put("http-server.threads.max-idle-time", config.getHttpThreadsMaxIdleTime().toString())
                .put("http-server.net.max-idle-time", config.getHttpNetworkMaxIdleTime().toString());
        // Optional sizes are only set when configured; otherwise the HTTP server's own defaults
        // apply.
        config.getHttpMaxRequestHeaderSize().ifPresent(value -> builder.put("http-server.max-request-header-size", value.toString()));
        config.getHttpMaxResponseHeaderSize().ifPresent(value -> builder.put("http-server.max-response-header-size", value.toString()));
        config.getHttpOutputBufferSize().ifPresent(value -> builder.put("http-server.output-buffer-size", value.toString()));
        // buildOrThrow rejects duplicate keys, so each property key above must be put at most
        // once.
        return builder.buildOrThrow();
    }

    static int resolveThreadPoolSize(int configuredThreadPoolSize, int availableProcessors)
    {
        if (configuredThreadPoolSize > 0) {
            return configuredThreadPoolSize;
        }
        return min(MAX_AUTOMATIC_THREAD_POOL_SIZE, max(MIN_AUTOMATIC_THREAD_POOL_SIZE, availableProcessors * AUTOMATIC_THREAD_POOL_MULTIPLIER));
    }

    // Probes ports upward from the given one until a socket can be bound
    private static int getNextAvailablePort(int port)
    {
        // Any IOException, not only port-in-use, moves on to the next port, and the loop stops
        // before 65535, so that port is never tried. A start port of 0 binds successfully and is
        // returned unchanged.
        while (port < 65535) {
            try {
                ServerSocket socket = new ServerSocket(port);
                socket.close();
                return port;
            }
            catch (IOException e) {
                log.warn(e, "Failed to open port %d. Trying next port.", port);
                port++;
            }
        }
        // Reached only when every port from the start value up to 65534 failed to bind.
        throw new RuntimeException("No available port found");
    }

    private static NodeInfo buildNodeInfo(GreengageDbGpfdistServerConfig config)
    {
        // The external host, when set, is used for both the internal and the external node
        // address; otherwise the bind address is used, and the bind IP is always the bind address.
        String address = requireNonNullElse(config.getExternalHost().orElse(null), config.getBindAddress());
        NodeConfig nodeConfig = new NodeConfig()
                .setEnvironment("greengagedb_gpfdist")
                .setNodeInternalAddress(address)
                .setNodeExternalAddress(address)
                .setNodeBindIp(config.getBindAddress());
        return new NodeInfo(nodeConfig);
    }

    private static String normalizePath(String path)
    {
        // Only one leading slash is stripped, so "/upload/a" becomes "upload/a" and "/" becomes
        // empty and is rejected. Any ".." substring is refused, including inside a segment such as
        // "a..b".
        String normalized = path.startsWith("/") ? path.substring(1) : path;
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("gpfdist path is empty");
        }
        if (normalized.contains("..")) {
            throw new IllegalArgumentException("gpfdist path contains disallowed '..'");
        }
        return normalized;
    }

    private static String resolveAdvertisedHost(String bindAddress, Optional<String> externalHost)
    {
        if (externalHost.isPresent()) {
            return externalHost.get();
        }
        try {
            InetAddress address = InetAddress.getByName(bindAddress);
            if (address.isAnyLocalAddress()) {
                return InetAddress.getLocalHost().getHostAddress();
            }
            return address.getHostAddress();
        }
        catch (Exception ignored) {
            return "localhost";
        }
    }

    public URI getBaseUri()
    {
        // Logs at debug level on every call.
        log.debug("gpfdist server base URI: %s", baseUri);
        return baseUri;
    }

    public GreengageDbGpfdistSink createSink()
    {
        // A random UUID suffix gives each call its own path under "upload/".
        return createSink("upload/" + UUID.randomUUID());
    }

    public GreengageDbGpfdistSink createSink(String path)
    {
        String normalizedPath = normalizePath(path);
        GreengageDbGpfdistUploadRegistry.GreengageDbGpfdistUpload upload = uploadRegistry.registerSink(normalizedPath);
        URI uri = baseUri.resolve("/" + normalizedPath);
        // The close callback removes this path from the registry, so a sink that is never closed
        // keeps its registration.
        return GreengageDbGpfdistSink.create(uri, upload, () -> uploadRegistry.unregister(normalizedPath));
    }

    @Override
    public void close()
            throws IOException
    {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // The registry is closed before the HTTP server stops, and a failure while stopping is
        // logged instead of thrown, so close() does not propagate it.
        uploadRegistry.close();
        try {
            lifeCycleManager.stop();
        }
        catch (Exception e) {
            log.warn(e, "Failed to stop gpfdist server");
        }
    }
}
