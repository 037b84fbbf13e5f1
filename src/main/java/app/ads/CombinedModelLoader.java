package app.ads;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a model both as a stream and as a file descriptor. One of the two may fail as long as
 * the other opens; when both fail, the stream's error is thrown.
 */
public class CombinedModelLoader<A> implements DataModelLoader<A, StreamOrFileData> {
    private final DataModelLoader<A, InputStream> streamLoader;
    private final DataModelLoader<A, ParcelFileDescriptor> fileDescriptorLoader;

    CombinedModelLoader(DataModelLoader<A, InputStream> streamLoader, DataModelLoader<A, ParcelFileDescriptor> fileDescriptorLoader) {
        this.streamLoader = streamLoader;
        this.fileDescriptorLoader = fileDescriptorLoader;
    }

    @Override
    public StreamOrFileData open(A model, int timeoutMillis) throws IOException {
        InputStream stream = null;
        IOException streamError = null;
        if (streamLoader != null) {
            try {
                stream = streamLoader.open(model, timeoutMillis);
            } catch (IOException e) {
                streamError = e;
            }
        }
        ParcelFileDescriptor fileDescriptor = null;
        if (fileDescriptorLoader != null) {
            try {
                fileDescriptor = fileDescriptorLoader.open(model, timeoutMillis);
            } catch (IOException e) {
                if (stream == null) {
                    throw streamError != null ? streamError : e;
                }
            }
        }
        if (stream == null && fileDescriptor == null) {
            throw streamError != null ? streamError : new IOException("Nothing to open for " + model);
        }
        return new StreamOrFileData(stream, fileDescriptor);
    }
}
