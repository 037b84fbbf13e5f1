package app.ads;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A model's data opened both ways: as a stream (images, downloads) and as a file descriptor
 * (a video's frame). Either may be null.
 */
public class StreamOrFileData implements Closeable {
    private final InputStream stream;
    private final ParcelFileDescriptor fileDescriptor;

    StreamOrFileData(InputStream stream, ParcelFileDescriptor fileDescriptor) {
        this.stream = stream;
        this.fileDescriptor = fileDescriptor;
    }

    public InputStream getStream() {
        return stream;
    }

    public ParcelFileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
        } finally {
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        }
    }
}
