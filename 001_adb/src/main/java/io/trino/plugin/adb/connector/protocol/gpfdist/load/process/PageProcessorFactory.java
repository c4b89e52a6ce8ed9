/*
 * Factory contract for building a PageProcessor that serves one readable request from a context,
 * writing its output to the given stream.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.load.process;

import io.trino.plugin.adb.connector.protocol.gpfdist.Context;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageProcessor;
import io.trino.plugin.adb.connector.protocol.gpfdist.server.request.ReadableRequest;

import java.io.OutputStream;

public interface PageProcessorFactory
{
    PageProcessor create(Context context, ReadableRequest request, OutputStream os);
}
