package app.ads;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;

/**
 * GIF builder whose provider combines stream and file-descriptor loaders. It keeps both loaders
 * and the request factory so it can later build a Bitmap thumbnail request.
 */
public class GifThumbnailRequestBuilder<ModelType> extends GifRequestBuilder<ModelType> {
    private final DataModelLoader<ModelType, InputStream> streamLoader;
    private final DataModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader;
    private final LoadRequestManager.OptionsApplier requestFactory;

    /**
     * Static because it runs inside the super(...) call. Returns null when both loaders are null.
     * A null transcoder means the loader's registered SourceClass-to-R transcoder is used.
     */
    private static <A, SourceClass, R> CombinedLoadProvider<A, StreamOrFileData, SourceClass, R> buildProvider(ImageLoader glide, DataModelLoader<A, InputStream> streamLoader, DataModelLoader<A, ParcelFileDescriptor> fileDescriptorLoader, Class<SourceClass> sourceClass, Class<R> transcodedClass, ResultTranscoder<SourceClass, R> transcoder) {
        CombinedLoadProvider result = null;
        if (streamLoader != null || fileDescriptorLoader != null) {
            ResultTranscoder builtTranscoder = transcoder != null?transcoder:glide.getTranscoder(sourceClass, transcodedClass);
            ModelLoaderProvider parsedDataLoader = glide.getLoadProvider(StreamOrFileData.class, sourceClass);
            CombinedModelLoader loader = new CombinedModelLoader<>(streamLoader, fileDescriptorLoader);
            result = new CombinedLoadProvider<>(loader, builtTranscoder, parsedDataLoader);
        }

        return result;
    }

    GifThumbnailRequestBuilder(Class<ModelType> modelClass, DataModelLoader<ModelType, InputStream> streamLoader, DataModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader, Context context, ImageLoader glide, LoadRequestTracker requestTracker, LoadLifecycle lifecycle, LoadRequestManager.OptionsApplier requestFactory) {
        super(context, modelClass, buildProvider(glide, streamLoader, fileDescriptorLoader, DecodedImage.class, ImageDrawable.class, null), glide, requestTracker, lifecycle);
        this.streamLoader = streamLoader;
        this.fileDescriptorLoader = fileDescriptorLoader;
        this.requestFactory = requestFactory;
    }

    /**
     * Builds a Bitmap thumbnail builder with the same loaders and factory, using this builder as
     * the source of its settings. The result is passed through requestFactory.apply before being
     * returned.
     */
    public ThumbnailRequestBuilder<ModelType> toBitmap() {
        return this.requestFactory.apply(new ThumbnailRequestBuilder<>(this, this.streamLoader, this.fileDescriptorLoader, this.requestFactory));
    }
}
