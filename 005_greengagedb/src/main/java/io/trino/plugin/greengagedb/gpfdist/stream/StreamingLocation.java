/*
 * Bundles a stream URI with its CSV options header string and session key, and rejects null for
 * any of the three.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

import java.net.URI;
import java.util.Objects;

public record StreamingLocation(URI uri, String csvOptHeader, SessionKey sessionKey)
{
    public StreamingLocation
    {
        Objects.requireNonNull(uri, "uri is null");
        Objects.requireNonNull(csvOptHeader, "csvOptHeader is null");
        Objects.requireNonNull(sessionKey, "sessionKey is null");
    }
}
