/*
 * Holds the gpfdist server settings that airlift binds from catalog properties: each @Config
 * setter stores one value, and the jakarta constraints on the getters are checked after binding.
 * Defaults come from the field initializers. Settings with no default stay null and are handed out
 * as Optional, so callers can tell "unset" apart from a chosen value. Setters return this so that
 * tests can chain them. Only the upload buffer memory setter checks its argument itself, and it
 * fails as soon as it is called rather than at validation time.
 */
package io.trino.plugin.greengagedb.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.units.DataSize;
import io.airlift.units.Duration;
import io.airlift.units.MinDuration;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import static io.airlift.units.DataSize.Unit.MEGABYTE;

public class GreengageDbGpfdistServerConfig
{
    /**
     * Defaults to the IPv4 wildcard address, so the server listens on every local interface unless
     * an address is configured.
     */
    private String bindAddress = "0.0.0.0";
    /**
     * Starts at 0, which the getter's 0..65535 range accepts, so the port needs no configuration.
     */
    private int port;
    /**
     * Null until configured, so the getter returns an empty Optional when no external host name is
     * set.
     */
    private String externalHost;
    private boolean httpsEnabled;
    /**
     * The keystore path and its key are both optional and independent of httpsEnabled, so nothing
     * in this class requires them when HTTPS is turned on.
     */
    private String httpsKeystorePath;
    private String httpsKeystoreKey;
    private int threadPoolSize;
    private boolean httpLogEnabled;
    private boolean httpShowStackTrace;
    private boolean httpCompressionEnabled;
    private int httpAcceptQueueSize = 8000;
    private Duration httpThreadsMaxIdleTime = new Duration(1, TimeUnit.MINUTES);
    private Duration httpNetworkMaxIdleTime = new Duration(200, TimeUnit.SECONDS);
    /**
     * The three HTTP size fields below stay null when unset, and their getters wrap them with
     * Optional.ofNullable, so an absent value yields Optional.empty().
     */
    private DataSize httpMaxRequestHeaderSize;
    private DataSize httpMaxResponseHeaderSize;
    private DataSize httpOutputBufferSize;
    private int pipeBufferSize = 1024 * 1024;
    private Duration connectTimeout = new Duration(30, TimeUnit.SECONDS);
    private Duration idleTimeout = new Duration(30, TimeUnit.SECONDS);
    /**
     * Left null to mean "unset", and the setter enforces a floor of 1 MB on any value that is
     * given.
     */
    private DataSize uploadBufferMemory;
    private int maxConnectionsPerTransfer;
    private DataSize insertBufferBytes = DataSize.of(128, MEGABYTE);
    private DataSize insertBlockBytes = DataSize.of(1, MEGABYTE);

    @NotNull
    public String getBindAddress()
    {
        return bindAddress;
    }

    @Config("greengagedb.gpfdist.server.bind-address")
    @ConfigDescription("Address to bind gpfdist server sockets")
    public GreengageDbGpfdistServerConfig setBindAddress(String bindAddress)
    {
        this.bindAddress = bindAddress;
        return this;
    }

    /**
     * The bound covers every valid TCP port number including 0. A value such as 70000 would still
     * be stored by the setter and then rejected when the bean is validated.
     */
    @Min(0)
    @Max(65535)
    public int getPort()
    {
        return port;
    }

    @Config("greengagedb.gpfdist.server.port")
    @ConfigDescription("Port for gpfdist server (0 for ephemeral)")
    public GreengageDbGpfdistServerConfig setPort(int port)
    {
        this.port = port;
        return this;
    }

    /**
     * Optional.ofNullable maps an unset host to an empty Optional instead of returning null.
     */
    public Optional<String> getExternalHost()
    {
        return Optional.ofNullable(externalHost);
    }

    @Config("greengagedb.gpfdist.server.external-host")
    @ConfigDescription("Externally reachable host name for gpfdist URLs")
    public GreengageDbGpfdistServerConfig setExternalHost(String externalHost)
    {
        this.externalHost = externalHost;
        return this;
    }

    public boolean isHttpsEnabled()
    {
        return httpsEnabled;
    }

    @Config("greengagedb.gpfdist.server.https.enabled")
    @ConfigDescription("Enable HTTPS for gpfdist server")
    public GreengageDbGpfdistServerConfig setHttpsEnabled(boolean httpsEnabled)
    {
        this.httpsEnabled = httpsEnabled;
        return this;
    }

    public Optional<String> getHttpsKeystorePath()
    {
        return Optional.ofNullable(httpsKeystorePath);
    }

    @Config("greengagedb.gpfdist.server.https.keystore-path")
    @ConfigDescription("Keystore path for gpfdist HTTPS (JKS/PKCS12/PEM)")
    public GreengageDbGpfdistServerConfig setHttpsKeystorePath(String httpsKeystorePath)
    {
        this.httpsKeystorePath = httpsKeystorePath;
        return this;
    }

    /**
     * Follows the same Optional pattern as the path: an empty Optional means no key was
     * configured.
     */
    public Optional<String> getHttpsKeystoreKey()
    {
        return Optional.ofNullable(httpsKeystoreKey);
    }

    @Config("greengagedb.gpfdist.server.https.keystore-key")
    @ConfigDescription("Keystore password for gpfdist HTTPS")
    public GreengageDbGpfdistServerConfig setHttpsKeystoreKey(String httpsKeystoreKey)
    {
        this.httpsKeystoreKey = httpsKeystoreKey;
        return this;
    }

    @Min(0)
    public int getThreadPoolSize()
    {
        return threadPoolSize;
    }

    @Config("greengagedb.gpfdist.server.thread-pool-size")
    @ConfigDescription("Thread pool size for gpfdist server (0 = automatic)")
    public GreengageDbGpfdistServerConfig setThreadPoolSize(int threadPoolSize)
    {
        this.threadPoolSize = threadPoolSize;
        return this;
    }

    public boolean isHttpLogEnabled()
    {
        return httpLogEnabled;
    }

    @Config("greengagedb.gpfdist.server.http.log-enabled")
    @ConfigDescription("Enable HTTP server request logging for gpfdist server")
    public GreengageDbGpfdistServerConfig setHttpLogEnabled(boolean httpLogEnabled)
    {
        this.httpLogEnabled = httpLogEnabled;
        return this;
    }

    public boolean isHttpShowStackTrace()
    {
        return httpShowStackTrace;
    }

    @Config("greengagedb.gpfdist.server.http.show-stack-trace")
    @ConfigDescription("Expose stack traces in gpfdist HTTP error responses")
    public GreengageDbGpfdistServerConfig setHttpShowStackTrace(boolean httpShowStackTrace)
    {
        this.httpShowStackTrace = httpShowStackTrace;
        return this;
    }

    public boolean isHttpCompressionEnabled()
    {
        return httpCompressionEnabled;
    }

    @Config("greengagedb.gpfdist.server.http.compression-enabled")
    @ConfigDescription("Enable HTTP compression for gpfdist server responses")
    public GreengageDbGpfdistServerConfig setHttpCompressionEnabled(boolean httpCompressionEnabled)
    {
        this.httpCompressionEnabled = httpCompressionEnabled;
        return this;
    }

    /**
     * Validation rejects 0, so the queue size can never be configured to zero.
     */
    @Min(1)
    public int getHttpAcceptQueueSize()
    {
        return httpAcceptQueueSize;
    }

    @Config("greengagedb.gpfdist.server.http.accept-queue-size")
    @ConfigDescription("HTTP accept queue size for gpfdist server")
    public GreengageDbGpfdistServerConfig setHttpAcceptQueueSize(int httpAcceptQueueSize)
    {
        this.httpAcceptQueueSize = httpAcceptQueueSize;
        return this;
    }

    @NotNull
    public Duration getHttpThreadsMaxIdleTime()
    {
        return httpThreadsMaxIdleTime;
    }

    @Config("greengagedb.gpfdist.server.http.threads-max-idle-time")
    @ConfigDescription("HTTP worker thread max idle time for gpfdist server")
    public GreengageDbGpfdistServerConfig setHttpThreadsMaxIdleTime(Duration httpThreadsMaxIdleTime)
    {
        this.httpThreadsMaxIdleTime = httpThreadsMaxIdleTime;
        return this;
    }

    @NotNull
    public Duration getHttpNetworkMaxIdleTime()
    {
        return httpNetworkMaxIdleTime;
    }

    @Config("greengagedb.gpfdist.server.http.network-max-idle-time")
    @ConfigDescription("Network connection max idle time for gpfdist server")
    public GreengageDbGpfdistServerConfig setHttpNetworkMaxIdleTime(Duration httpNetworkMaxIdleTime)
    {
        this.httpNetworkMaxIdleTime = httpNetworkMaxIdleTime;
        return this;
    }

    /**
     * Empty when the size was never configured.
     */
    public Optional<DataSize> getHttpMaxRequestHeaderSize()
    {
        return Optional.ofNullable(httpMaxRequestHeaderSize);
    }

    @Config("greengagedb.gpfdist.server.http.max-request-header-size")
    @ConfigDescription("Maximum HTTP request header size for gpfdist server")
    public GreengageDbGpfdistServerConfig setHttpMaxRequestHeaderSize(DataSize httpMaxRequestHeaderSize)
    {
        this.httpMaxRequestHeaderSize = httpMaxRequestHeaderSize;
        return this;
    }

    public Optional<DataSize> getHttpMaxResponseHeaderSize()
    {
        return Optional.ofNullable(httpMaxResponseHeaderSize);
    }

    @Config("greengagedb.gpfdist.server.http.max-response-header-size")
    @ConfigDescription("Maximum HTTP response header size for gpfdist server")
    public GreengageDbGpfdistServerConfig setHttpMaxResponseHeaderSize(DataSize httpMaxResponseHeaderSize)
    {
        this.httpMaxResponseHeaderSize = httpMaxResponseHeaderSize;
        return this;
    }

    public Optional<DataSize> getHttpOutputBufferSize()
    {
        return Optional.ofNullable(httpOutputBufferSize);
    }

    @Config("greengagedb.gpfdist.server.http.output-buffer-size")
    @ConfigDescription("HTTP output buffer size for gpfdist server")
    public GreengageDbGpfdistServerConfig setHttpOutputBufferSize(DataSize httpOutputBufferSize)
    {
        this.httpOutputBufferSize = httpOutputBufferSize;
        return this;
    }

    /**
     * A validation floor of 1 KB. The 1 MB default is well above it.
     */
    @Min(1024)
    public int getPipeBufferSize()
    {
        return pipeBufferSize;
    }

    @Config("greengagedb.gpfdist.server.pipe-buffer-size")
    @ConfigDescription("Buffer size for gpfdist streaming pipe in bytes")
    public GreengageDbGpfdistServerConfig setPipeBufferSize(int pipeBufferSize)
    {
        this.pipeBufferSize = pipeBufferSize;
        return this;
    }

    /**
     * This getter and getIdleTimeout both need a non-null duration that is no less than 0ms.
     */
    @NotNull
    @MinDuration("0ms")
    public Duration getConnectTimeout()
    {
        return connectTimeout;
    }

    @Config("greengagedb.gpfdist.server.connect-timeout")
    @ConfigDescription("Time to wait for the first gpfdist connection before failing (0ms disables timeout)")
    public GreengageDbGpfdistServerConfig setConnectTimeout(Duration connectTimeout)
    {
        this.connectTimeout = connectTimeout;
        return this;
    }

    @NotNull
    @MinDuration("0ms")
    public Duration getIdleTimeout()
    {
        return idleTimeout;
    }

    @Config("greengagedb.gpfdist.server.idle-timeout")
    @ConfigDescription("Time to wait between gpfdist connections before failing (0ms disables timeout)")
    public GreengageDbGpfdistServerConfig setIdleTimeout(Duration idleTimeout)
    {
        this.idleTimeout = idleTimeout;
        return this;
    }

    /**
     * An empty Optional means no explicit budget was configured.
     */
    public Optional<DataSize> getUploadBufferMemory()
    {
        return Optional.ofNullable(uploadBufferMemory);
    }

    @Config("greengagedb.gpfdist.server.upload-buffer-memory")
    @ConfigDescription("Node-level memory budget for buffered gpfdist upload pipes (unset = automatic heap-based budget)")
    public GreengageDbGpfdistServerConfig setUploadBufferMemory(DataSize uploadBufferMemory)
    {
        // The check runs only for non-null values, because null means "unset". Sizes are compared
        // in bytes: 512kB is 524,288 bytes, which is below 1,048,576, so the setter throws
        // IllegalArgumentException, while exactly 1MB passes.
        if (uploadBufferMemory != null && uploadBufferMemory.toBytes() < DataSize.of(1, MEGABYTE).toBytes()) {
            throw new IllegalArgumentException("uploadBufferMemory must be at least 1MB");
        }
        this.uploadBufferMemory = uploadBufferMemory;
        return this;
    }

    /**
     * Validation accepts 0, which is also the default.
     */
    @Min(0)
    public int getMaxConnectionsPerTransfer()
    {
        return maxConnectionsPerTransfer;
    }

    @Config("greengagedb.gpfdist.server.max-connections-per-transfer")
    @ConfigDescription("Advanced hard limit for buffered gpfdist upload pipes per transfer (0 = no explicit per-transfer cap)")
    public GreengageDbGpfdistServerConfig setMaxConnectionsPerTransfer(int maxConnectionsPerTransfer)
    {
        this.maxConnectionsPerTransfer = maxConnectionsPerTransfer;
        return this;
    }

    @NotNull
    public DataSize getInsertBufferBytes()
    {
        return insertBufferBytes;
    }

    @Config("greengagedb.gpfdist.server.insert-buffer-bytes")
    @ConfigDescription("Max buffered data per gpfdist insert session")
    public GreengageDbGpfdistServerConfig setInsertBufferBytes(DataSize insertBufferBytes)
    {
        this.insertBufferBytes = insertBufferBytes;
        return this;
    }

    @NotNull
    public DataSize getInsertBlockBytes()
    {
        return insertBlockBytes;
    }

    @Config("greengagedb.gpfdist.server.insert-block-bytes")
    @ConfigDescription("Target serialized CSV block size for gpfdist insert")
    public GreengageDbGpfdistServerConfig setInsertBlockBytes(DataSize insertBlockBytes)
    {
        this.insertBlockBytes = insertBlockBytes;
        return this;
    }
}
