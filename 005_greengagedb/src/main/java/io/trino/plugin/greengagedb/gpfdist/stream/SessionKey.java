/*
 * Identifies a streaming session by three non-null strings, xid, cid and sn. fromRequest tries the
 * request URI first and falls back to the X-GP-XID, X-GP-CID and X-GP-SN headers, throwing if
 * neither gives all three.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

public record SessionKey(String xid, String cid, String sn)
{
    public SessionKey
    {
        Objects.requireNonNull(xid, "xid is null");
        Objects.requireNonNull(cid, "cid is null");
        Objects.requireNonNull(sn, "sn is null");
    }

    public static SessionKey fromHeaders(String xid, String cid, String sn)
    {
        // Missing headers become empty strings so the constructor does not throw; fromRequest then
        // rejects the empty values.
        return new SessionKey(
                xid == null ? "" : xid,
                cid == null ? "" : cid,
                sn == null ? "" : sn);
    }

    public static SessionKey fromRequest(HttpServletRequest request)
    {
        // A path with fewer than five segments, or one that fails to decode, yields empty here and
        // the headers are tried instead.
        Optional<SessionKey> fromPath = tryFromPath(request.getRequestURI());
        if (fromPath.isPresent()) {
            return fromPath.get();
        }
        SessionKey fromHeaders = fromHeaders(
                request.getHeader("X-GP-XID"),
                request.getHeader("X-GP-CID"),
                request.getHeader("X-GP-SN"));
        if (!fromHeaders.xid().isEmpty() && !fromHeaders.cid().isEmpty() && !fromHeaders.sn().isEmpty()) {
            return fromHeaders;
        }
        throw new IllegalArgumentException("Missing session identifier in path or headers");
    }

    public static SessionKey fromPath(String pathInfo)
    {
        if (pathInfo == null) {
            throw new IllegalArgumentException("pathInfo is null");
        }
        // The leading '/' gives an empty first element: /s/a/b/c splits into "", s, a, b, c, so
        // xid is index 2; segments after sn are ignored.
        String[] parts = pathInfo.split("/");
        // Expected layout: /<segment>/<xid>/<cid>/<sn>
        if (parts.length < 5) {
            throw new IllegalArgumentException("Invalid stream path: " + pathInfo);
        }
        return new SessionKey(
                decode(parts[2]),
                decode(parts[3]),
                decode(parts[4]));
    }

    public static Optional<SessionKey> tryFromPath(String pathInfo)
    {
        try {
            return Optional.of(fromPath(pathInfo));
        }
        catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private static String decode(String value)
    {
        // Decodes percent escapes as UTF-8; a '+' also turns into a space.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
