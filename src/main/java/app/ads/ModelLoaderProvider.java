package app.ads;

/**
 * Gives the decoder from one data type (StreamOrFileData) to one resource type.
 */
public interface ModelLoaderProvider<T, Z> {
    DataDecoder<T, Z> getDecoder();
}
