/*
 * Turns a stream path into a full gpfdist streaming location. The path is resolved against the
 * running gpfdist server's base URI, and the CSV options are rendered into the header value the
 * stream carries. Both are bundled with the session key in one StreamingLocation. The sink
 * overload simply takes the path, key and options from the page sink.
 */
package io.trino.plugin.greengagedb.gpfdist.write;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.greengagedb.client.sink.GreengageDbGpfdistPageSink;
import io.trino.plugin.greengagedb.gpfdist.server.GreengageDbGpfdistServerManager;
import io.trino.plugin.greengagedb.gpfdist.stream.CsvOptions;
import io.trino.plugin.greengagedb.gpfdist.stream.CsvOptionsFormatter;
import io.trino.plugin.greengagedb.gpfdist.stream.SessionKey;
import io.trino.plugin.greengagedb.gpfdist.stream.StreamingLocation;

import java.net.URI;
import java.util.Objects;

public class GreengageDbGpfdistLocator {

    private static final Logger log = Logger.get(GreengageDbGpfdistLocator.class);

    private final GreengageDbGpfdistServerManager serverManager;

    @Inject
    public GreengageDbGpfdistLocator(GreengageDbGpfdistServerManager serverManager) {
        this.serverManager = Objects.requireNonNull(serverManager, "serverManager is null");
    }

    public StreamingLocation build(String streamPath, SessionKey sessionKey, CsvOptions options) {
        Objects.requireNonNull(streamPath, "streamPath is null");
        // The server manager is asked on every call, so each location uses the server's current
        // base URI.
        URI base = serverManager.get().getBaseUri();
        URI full = base.resolve(streamPath.startsWith("/") ? streamPath : "/" + streamPath);
        String header = CsvOptionsFormatter.toHeaderValue(Objects.requireNonNull(options, "options is null"));
        log.debug("gpfdist streaming location %s for %s csvopt=%s", full, sessionKey, header);
        return new StreamingLocation(full, header, sessionKey);
    }

    public StreamingLocation build(GreengageDbGpfdistPageSink sink) {
        Objects.requireNonNull(sink, "sink is null");
        return build(sink.getStreamPath(), sink.getSessionKey(), sink.getCsvOptions());
    }
}
