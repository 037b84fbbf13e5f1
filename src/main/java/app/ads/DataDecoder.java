package app.ads;

import java.io.IOException;

/**
 * Decodes opened data into a resource, on a worker thread.
 */
public interface DataDecoder<T, Z> {
    Z decode(T source) throws IOException;
}
