package app.ads;

/**
 * Everything a load needs: how to open the model A as data T, decode T into Z and transcode Z
 * into the R the target receives.
 */
public interface ModelLoadProvider<A, T, Z, R> extends ModelLoaderProvider<T, Z> {
    DataModelLoader<A, T> getModelLoader();

    ResultTranscoder<Z, R> getTranscoder();
}
