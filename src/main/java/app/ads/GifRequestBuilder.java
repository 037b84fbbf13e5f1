/*
 * GIF request builder over the generic builder that produces ImageDrawable results from decoded
 * images. Its constructor fixes the transcode class to ImageDrawable and turns on the GIF decode
 * option. The fluent setters delegate to the base and return this, so chains keep the GIF type.
 * The base's fit, clone and resource hooks are routed back through the GIF-typed methods.
 */
package app.ads;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class GifRequestBuilder<ModelType> extends BaseRequestBuilder<ModelType, StreamOrFileData, DecodedImage, ImageDrawable> {
    GifRequestBuilder(Context context, Class<ModelType> modelClass, ModelLoadProvider<ModelType, StreamOrFileData, DecodedImage, ImageDrawable> streamModelLoader, ImageLoader imageLoader, LoadRequestTracker requestTracker, LoadLifecycle lifecycle) {
        super(context, modelClass, streamModelLoader, ImageDrawable.class, imageLoader, requestTracker, lifecycle);
        // useGifDecoder is final, so a subclass override cannot redirect this constructor call,
        // and every builder leaves construction with the GIF decode option set.
        this.useGifDecoder();
    }

    @Override
    public GifRequestBuilder<ModelType> decoder(DataDecoder<StreamOrFileData, DecodedImage> sourceDecoder) {
        super.decoder(sourceDecoder);
        return this;
    }

    /**
     * Uses the drawable variant of the loader's transforms, which matches this builder's
     * DecodedImage resource type.
     */
    public GifRequestBuilder<ModelType> centerCrop() {
        return this.transform(this.imageLoader.getDrawableCenterCrop());
    }

    public GifRequestBuilder<ModelType> fitCenter() {
        return this.transform(this.imageLoader.getDrawableFitCenter());
    }

    @Override
    public GifRequestBuilder<ModelType> transform(ResourceTransform<DecodedImage>... transformations) {
        super.transform(transformations);
        return this;
    }

    /**
     * Overrides the base hook so that a generic fit-center request lands on this builder's
     * drawable transform.
     */
    @Override
    void applyFitCenter() {
        this.fitCenter();
    }

    @Override
    void applyCenterCrop() {
        this.centerCrop();
    }

    public final GifRequestBuilder<ModelType> useGifDecoder() {
        super.decodeOption(new GifDecoderOption());
        return this;
    }

    public GifRequestBuilder<ModelType> error(int resourceId) {
        // Calls super because errorResource below is overridden to call error; calling
        // this.errorResource would recurse.
        super.errorResource(resourceId);
        return this;
    }

    @Override
    public GifRequestBuilder<ModelType> timeout(int timeoutMillis) {
        super.timeout(timeoutMillis);
        return this;
    }

    public GifRequestBuilder<ModelType> placeholder(int placeholderId) {
        // Same pattern as error: only the super call breaks the placeholder/placeholderResource
        // loop.
        super.placeholderResource(placeholderId);
        return this;
    }

    @Override
    public GifRequestBuilder<ModelType> listener(ImageLoadListener<? super ModelType, ImageDrawable> requestListener) {
        super.listener(requestListener);
        return this;
    }

    @Override
    public GifRequestBuilder<ModelType> diskCacheStrategy(DiskCacheStrategy strategy) {
        super.diskCacheStrategy(strategy);
        return this;
    }

    @Override
    public GifRequestBuilder<ModelType> skipMemoryCache(boolean skip) {
        super.skipMemoryCache(skip);
        return this;
    }

    @Override
    public GifRequestBuilder<ModelType> override(int width, int height) {
        super.override(width, height);
        return this;
    }

    @Override
    public GifRequestBuilder<ModelType> sourceEncoder(DataEncoder<StreamOrFileData> sourceEncoder) {
        super.sourceEncoder(sourceEncoder);
        return this;
    }

    @Override
    public GifRequestBuilder<ModelType> encoder(ResultEncoder encoder) {
        super.encoder(encoder);
        return this;
    }

    @Override
    public GifRequestBuilder<ModelType> load(ModelType model) {
        super.load(model);
        return this;
    }

    /**
     * Uses super.cloneBuilder because this class's cloneBuilder and clone both call this method.
     */
    public GifRequestBuilder<ModelType> cloneGifBuilder() {
        return (GifRequestBuilder) super.cloneBuilder();
    }

    @Override
    public LoadTarget<ImageDrawable> into(ImageView view) {
        return super.into(view);
    }

    @Override
    public BaseRequestBuilder cloneBuilder() {
        return this.cloneGifBuilder();
    }

    @Override
    public BaseRequestBuilder placeholderResource(int resourceId) {
        return this.placeholder(resourceId);
    }

    @Override
    public BaseRequestBuilder errorResource(int resourceId) {
        return this.error(resourceId);
    }

    @Override
    public Object clone() {
        // Java clone is routed through the same copy path as cloneBuilder, so both give the same
        // kind of copy.
        return this.cloneGifBuilder();
    }
}
