/*
 * Bitmap request builder whose provider combines a stream loader and a file-descriptor loader. It
 * keeps both loaders and an options applier alongside the settings copied from another builder.
 */
package app.ads;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;

public class ThumbnailRequestBuilder<ModelType> extends BitmapRequestBuilder<ModelType, Bitmap> {
    private final DataModelLoader<ModelType, InputStream> streamLoader;
    private final DataModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader;
    private final LoadRequestManager.OptionsApplier optionsApplier;

    private static <A, R> CombinedLoadProvider<A, StreamOrFileData, Bitmap, R> buildProvider(ImageLoader imageLoader, DataModelLoader<A, InputStream> streamLoader, DataModelLoader<A, ParcelFileDescriptor> fileDescriptorLoader, Class<R> transcodedClass, ResultTranscoder<Bitmap, R> transcoder) {
        CombinedLoadProvider<A, StreamOrFileData, Bitmap, R> result = null;
        // When neither loader is given, no provider is made and null is passed on to the super
        // constructor.
        if (streamLoader != null || fileDescriptorLoader != null) {
            // Without an explicit transcoder, one is looked up for Bitmap to the target class. The
            // constructor passes null and Bitmap.class, so this looks up a Bitmap-to-Bitmap
            // transcoder.
            ResultTranscoder<Bitmap, R> builtTranscoder = transcoder != null?transcoder:imageLoader.getTranscoder(Bitmap.class, transcodedClass);
            ModelLoaderProvider<StreamOrFileData, Bitmap> parsedDataLoader = imageLoader.getLoadProvider(StreamOrFileData.class, Bitmap.class);
            CombinedModelLoader<A> loader = new CombinedModelLoader<>(streamLoader, fileDescriptorLoader);
            result = new CombinedLoadProvider<>(loader, builtTranscoder, parsedDataLoader);
        }

        return result;
    }

    ThumbnailRequestBuilder(BaseRequestBuilder<ModelType, ?, ?, ?> other, DataModelLoader<ModelType, InputStream> streamLoader, DataModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader, LoadRequestManager.OptionsApplier optionsApplier) {
        // The provider is built from other's image loader, so both builders share one image
        // loader.
        super(buildProvider(other.imageLoader, streamLoader, fileDescriptorLoader, Bitmap.class, null), Bitmap.class, other);
        this.streamLoader = streamLoader;
        this.fileDescriptorLoader = fileDescriptorLoader;
        this.optionsApplier = optionsApplier;
    }
}
