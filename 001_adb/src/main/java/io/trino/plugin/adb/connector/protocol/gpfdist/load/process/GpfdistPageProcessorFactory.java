package io.trino.plugin.adb.connector.protocol.gpfdist.load.process;

import com.google.inject.Inject;

import io.trino.plugin.adb.connector.encode.RowEncoderFactory;
import io.trino.plugin.adb.connector.protocol.gpfdist.Context;
import io.trino.plugin.adb.connector.protocol.gpfdist.load.PageProcessor;
import io.trino.plugin.adb.connector.protocol.gpfdist.metadata.GpfdistLoadMetadata;
import io.trino.plugin.adb.connector.protocol.gpfdist.server.request.ReadableRequest;

import java.io.OutputStream;

/**
 * Factory for creating page processors during the load process from Trino to GPFDIST.
 * <p>
 * Instantiates GpfdistPageProcessor instances configured with GPFDIST metadata
 * and a row encoder for data transfer operations.
 * </p>
 */
public class GpfdistPageProcessorFactory
        implements PageProcessorFactory
{
    private final RowEncoderFactory rowEncoderFactory;

    @Inject
    public GpfdistPageProcessorFactory(RowEncoderFactory rowEncoderFactory)
    {
        this.rowEncoderFactory = rowEncoderFactory;
    }

    /**
     * Creates a page processor for the load process from Trino to GPFDIST.
     *
     * @param context       GPFDIST write context
     * @param request       Readable request from Greenplum
     * @param outputStream  Output stream for writing data
     * @return Configured page processor instance
     */
    @Override
    public PageProcessor create(Context context, ReadableRequest request, OutputStream outputStream)
    {
        // The context metadata must be GpfdistLoadMetadata, or ClassCastException is thrown.
        GpfdistLoadMetadata metadata = (GpfdistLoadMetadata) context.getMetadata();

        // Each processor gets its own serializer and row encoder, because the encoder gathers
        // values between appendColumnValue and toByteArray.
        return new GpfdistPageProcessor(
                outputStream,
                request,
                context,
                new GpfdistPageSerializer(metadata.getDataTypes(), rowEncoderFactory.create(metadata.getSession(), metadata.getDataTypes())));
    }
}
