package app.ads;

import java.io.IOException;

/**
 * Opens the data of a model (a Uri or a URL string), on a worker thread. May answer null when the
 * model has no data of this kind (an http URL has no file descriptor).
 */
public interface DataModelLoader<T, Y> {
    Y open(T model, int timeoutMillis) throws IOException;
}
