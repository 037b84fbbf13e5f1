package app.ads;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;

/**
 * GIF builder whose provider combines stream and file-descriptor loaders. It keeps both loaders
 * and the options applier so it can later build a Bitmap thumbnail request.
 */
public class GifThumbnailRequestBuilder<ModelType> extends GifRequestBuilder<ModelType> {
    private final DataModelLoader<ModelType, InputStream> streamLoader;
    private final DataModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader;
    private final LoadRequestManager.OptionsApplier optionsApplier;

    /**
     * Static because it runs inside the super(...) call. Returns null when both loaders are null.
     * A null transcoder means the loader's registered SourceClass-to-R transcoder is used.
     */
    private static <A, SourceClass, R> CombinedLoadProvider<A, StreamOrFileData, SourceClass, R> buildProvider(ImageLoader imageLoader, DataModelLoader<A, InputStream> streamLoader, DataModelLoader<A, ParcelFileDescriptor> fileDescriptorLoader, Class<SourceClass> sourceClass, Class<R> transcodedClass, ResultTranscoder<SourceClass, R> transcoder) {
        CombinedLoadProvider<A, StreamOrFileData, SourceClass, R> result = null;
        if (streamLoader != null || fileDescriptorLoader != null) {
            ResultTranscoder<SourceClass, R> builtTranscoder = transcoder != null?transcoder:imageLoader.getTranscoder(sourceClass, transcodedClass);
            ModelLoaderProvider<StreamOrFileData, SourceClass> parsedDataLoader = imageLoader.getLoadProvider(StreamOrFileData.class, sourceClass);
            CombinedModelLoader<A> loader = new CombinedModelLoader<>(streamLoader, fileDescriptorLoader);
            result = new CombinedLoadProvider<>(loader, builtTranscoder, parsedDataLoader);
        }

        return result;
    }

    GifThumbnailRequestBuilder(Class<ModelType> modelClass, DataModelLoader<ModelType, InputStream> streamLoader, DataModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader, Context context, ImageLoader imageLoader, LoadRequestTracker requestTracker, LoadLifecycle lifecycle, LoadRequestManager.OptionsApplier optionsApplier) {
        super(context, modelClass, buildProvider(imageLoader, streamLoader, fileDescriptorLoader, DecodedImage.class, ImageDrawable.class, null), imageLoader, requestTracker, lifecycle);
        this.streamLoader = streamLoader;
        this.fileDescriptorLoader = fileDescriptorLoader;
        this.optionsApplier = optionsApplier;
    }

    /**
     * Builds a Bitmap thumbnail builder with the same loaders and options applier, using this
     * builder as the source of its settings. The result is passed through optionsApplier.apply
     * before being returned.
     */
    public ThumbnailRequestBuilder<ModelType> toBitmap() {
        return this.optionsApplier.apply(new ThumbnailRequestBuilder<>(this, this.streamLoader, this.fileDescriptorLoader, this.optionsApplier));
    }
}
