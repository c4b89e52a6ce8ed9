/*
 * Serves a gpfdist transfer to the database segments in two directions, plus a /health probe. A
 * GET parses a SessionKey from the request and finds its StreamingSession in the shared
 * SessionRegistry. It then attaches a ConnectionContext that wraps the response stream and blocks
 * the request thread until that context's completion future ends. A POST maps the path to a
 * registered upload and skips requests that carry no rows. It copies the request body into the
 * stream the upload opens, then reports success or failure back to the upload.
 */
package io.trino.plugin.greengagedb.gpfdist.stream;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.trino.plugin.greengagedb.gpfdist.server.GreengageDbGpfdistUploadRegistry;
import io.trino.plugin.greengagedb.gpfdist.server.GreengageDbGpfdistUploadRegistry.GreengageDbGpfdistUpload;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import static java.util.Objects.requireNonNull;

/**
 * The gpfdist endpoints the database segments call. GET /stream/... serves the rows of a Trino
 * INSERT to the segments reading a readable external table; POST /upload/... takes the rows that
 * segments write into a writable external table for a Trino read. Responses use gpfdist protocol
 * 0: the body is plain CSV without block framing.
 */
public class GreengageDbStreamingServlet
        extends HttpServlet
{
    private static final Logger log = Logger.get(GreengageDbStreamingServlet.class);
    /**
     * Echoed back on POST responses, so the segment sees the protocol value it sent.
     */
    private static final String PROTOCOL_HEADER = "X-GP-PROTO";
    /**
     * Marks a segment's last POST; only its presence is checked, never its value.
     */
    private static final String DONE_HEADER = "X-GP-DONE";

    private final GreengageDbGpfdistUploadRegistry uploadRegistry;
    private final SessionRegistry sessionRegistry;

    @Inject
    public GreengageDbStreamingServlet(GreengageDbGpfdistUploadRegistry uploadRegistry, SessionRegistry sessionRegistry)
    {
        this.uploadRegistry = requireNonNull(uploadRegistry, "uploadRegistry is null");
        this.sessionRegistry = requireNonNull(sessionRegistry, "sessionRegistry is null");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        String path = request.getRequestURI();
        // Health checks get 200 with no body and no session lookup.
        if (path.equals("/health")) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        if (!path.startsWith("/stream/")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        SessionKey key;
        try {
            // A malformed key is a client error, and the exception message is returned as the 400
            // reason.
            key = SessionKey.fromRequest(request);
        }
        catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        Optional<StreamingSession> session = sessionRegistry.get(key);
        if (session.isEmpty()) {
            // A segment that arrives after the transfer ended reads an empty body.
            if (sessionRegistry.isRecentlyClosed(key)) {
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("text/plain");
                return;
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No gpfdist session " + key);
            return;
        }

        // Status and content type are set before the output stream is taken, because headers
        // cannot change once the response is committed.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/plain");
        ConnectionContext context = new ConnectionContext(response.getOutputStream(), session.get());
        try {
            // The session may refuse a reader by throwing IllegalStateException; the context is
            // then closed and the request returns without waiting.
            session.get().addConnection(context);
        }
        catch (IllegalStateException e) {
            context.close();
            log.debug(e, "Refused gpfdist reader for session %s", key);
            return;
        }
        try {
            // Blocks this request thread until the context completes, so the response stays open
            // for as long as rows are written. The 200 status is already set, so a failed
            // completion is only logged.
            context.getCompletion().join();
        }
        catch (CompletionException e) {
            log.debug(e, "gpfdist reader for session %s ended with a failure", key);
        }
        finally {
            // In finally, so the connection is detached from the session whether the wait
            // succeeded or failed.
            session.get().removeConnection(context);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        String path = request.getRequestURI();
        // The registry key is the path without its leading slash: /upload/abc looks up upload/abc.
        Optional<GreengageDbGpfdistUpload> upload = path.startsWith("/upload/")
                ? uploadRegistry.get(path.substring(1))
                : Optional.empty();
        if (upload.isEmpty()) {
            // Covers both a path outside /upload/ and a name the registry does not know.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String protocol = request.getHeader(PROTOCOL_HEADER);
        if (protocol != null) {
            response.setHeader(PROTOCOL_HEADER, protocol);
        }
        // The first request of a segment and its final one (X-GP-DONE) carry no rows.
        if (request.getHeader(DONE_HEADER) != null || request.getContentLengthLong() == 0) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        OutputStream output = upload.get().openConnection();
        if (output == null) {
            // The transfer has already ended.
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        // try-with-resources closes the upload's stream before the catch runs, so an exception
        // thrown by close is handled like a copy failure.
        try (output) {
            request.getInputStream().transferTo(output);
        }
        catch (IOException | RuntimeException e) {
            upload.get().connectionFailed(e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            return;
        }
        // Reached only after the whole body was copied and the stream was closed.
        upload.get().connectionFinished();
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
