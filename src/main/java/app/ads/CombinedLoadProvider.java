/*
 * Bundles the three stages of a load behind one ModelLoadProvider: opening the model, decoding the
 * opened data and transcoding the decoded resource. The loader and transcoder are held directly,
 * while the decoder is fetched from the data provider.
 */
package app.ads;

/**
 * A ModelLoadProvider put together from a model loader, a transcoder and the decoder of a
 * ModelLoaderProvider.
 */
public class CombinedLoadProvider<A, T, Z, R> implements ModelLoadProvider<A, T, Z, R> {
    private final DataModelLoader<A, T> modelLoader;
    private final ResultTranscoder<Z, R> transcoder;
    private final ModelLoaderProvider<T, Z> dataLoadProvider;

    CombinedLoadProvider(DataModelLoader<A, T> modelLoader, ResultTranscoder<Z, R> transcoder, ModelLoaderProvider<T, Z> dataLoadProvider) {
        this.modelLoader = modelLoader;
        this.transcoder = transcoder;
        this.dataLoadProvider = dataLoadProvider;
    }

    @Override
    public DataModelLoader<A, T> getModelLoader() {
        return modelLoader;
    }

    @Override
    public ResultTranscoder<Z, R> getTranscoder() {
        return transcoder;
    }

    /**
     * Asks dataLoadProvider on every call rather than keeping the decoder in a field.
     */
    @Override
    public DataDecoder<T, Z> getDecoder() {
        return dataLoadProvider.getDecoder();
    }
}
