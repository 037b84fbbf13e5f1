/*
 * Bitmap request builder that reuses the generic builder and narrows each fluent setter's return
 * type, so chains keep bitmap-only calls such as centerCrop and fitCenter available. Its
 * constructor copies settings from another builder and takes the decode context and format from
 * that builder's image loader. The base class's resource, clone and fit hooks are routed back
 * through the bitmap-typed methods.
 */
package app.ads;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.InputStream;

public class BitmapRequestBuilder<ModelType, TranscodeType> extends BaseRequestBuilder<ModelType, StreamOrFileData, Bitmap, TranscodeType> {
    private final DecoderContext decoderContext;
    private DecodeFormat decodeFormat;
    private DataDecoder<InputStream, Bitmap> streamBitmapDecoder;
    private DataDecoder<ParcelFileDescriptor, Bitmap> fileDescriptorBitmapDecoder;
    private LoadPriority defaultPriority;

    /**
     * Settings come from other through super, and priority starts at DEFAULT. Both decoders are
     * built from the same decoder context and decode format.
     */
    BitmapRequestBuilder(ModelLoadProvider<ModelType, StreamOrFileData, Bitmap, TranscodeType> streamModelLoader, Class<TranscodeType> transcodeClass, BaseRequestBuilder<ModelType, ?, ?, ?> other) {
        super(streamModelLoader, transcodeClass, other);
        this.defaultPriority = LoadPriority.DEFAULT;
        this.decoderContext = other.imageLoader.getDecoderContext();
        this.decodeFormat = other.imageLoader.getDecodeFormat();
        this.streamBitmapDecoder = new InputStreamBitmapDecoder(this.decoderContext, this.decodeFormat);
        this.fileDescriptorBitmapDecoder = new ParcelFileBitmapDecoder(this.decoderContext, this.decodeFormat);
    }

    @Override
    public BitmapRequestBuilder<ModelType, TranscodeType> decoder(DataDecoder<StreamOrFileData, Bitmap> decoder) {
        // Delegates to the base and returns this, the pattern every setter here follows, so a
        // chain keeps this subclass's type.
        super.decoder(decoder);
        return this;
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> transformations(BitmapTransformer... transformations) {
        super.transform(transformations);
        return this;
    }

    /**
     * Applies the image loader's shared center-crop transformer through transformations.
     */
    public BitmapRequestBuilder<ModelType, TranscodeType> centerCrop() {
        return this.transformations(this.imageLoader.getCenterCropTransformer());
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> fitCenter() {
        return this.transformations(this.imageLoader.getFitCenterTransformer());
    }

    @Override
    public BitmapRequestBuilder<ModelType, TranscodeType> transform(ResourceTransform<Bitmap>... bitmapTransformations) {
        super.transform(bitmapTransformations);
        return this;
    }

    /**
     * Overrides the base hook so that a generic fit-center request resolves to this builder's
     * bitmap transformer.
     */
    @Override
    void applyFitCenter() {
        this.fitCenter();
    }

    @Override
    void applyCenterCrop() {
        this.centerCrop();
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> error(int resourceId) {
        // This must call the super method: errorResource below is overridden to call error, so
        // calling this.errorResource here would recurse without end.
        super.errorResource(resourceId);
        return this;
    }

    @Override
    public BitmapRequestBuilder<ModelType, TranscodeType> timeout(int timeoutMillis) {
        super.timeout(timeoutMillis);
        return this;
    }

    public BitmapRequestBuilder<ModelType, TranscodeType> placeholder(int placeholderId) {
        // Same reasoning as error: placeholderResource is overridden to call placeholder, so only
        // the super call ends the chain.
        super.placeholderResource(placeholderId);
        return this;
    }

    @Override
    public BitmapRequestBuilder<ModelType, TranscodeType> listener(ImageLoadListener<? super ModelType, TranscodeType> requestListener) {
        super.listener(requestListener);
        return this;
    }

    @Override
    public BitmapRequestBuilder<ModelType, TranscodeType> skipMemoryCache(boolean skip) {
        super.skipMemoryCache(skip);
        return this;
    }

    @Override
    public BitmapRequestBuilder<ModelType, TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        super.diskCacheStrategy(strategy);
        return this;
    }

    @Override
    public BitmapRequestBuilder<ModelType, TranscodeType> override(int width, int height) {
        super.override(width, height);
        return this;
    }

    @Override
    public BitmapRequestBuilder<ModelType, TranscodeType> sourceEncoder(DataEncoder<StreamOrFileData> sourceEncoder) {
        super.sourceEncoder(sourceEncoder);
        return this;
    }

    @Override
    public BitmapRequestBuilder<ModelType, TranscodeType> encoder(ResultEncoder encoder) {
        super.encoder(encoder);
        return this;
    }

    @Override
    public BitmapRequestBuilder<ModelType, TranscodeType> load(ModelType model) {
        super.load(model);
        return this;
    }

    /**
     * Calls super.cloneBuilder directly because this class's cloneBuilder and clone both delegate
     * here; calling either of them would loop.
     */
    public BitmapRequestBuilder<ModelType, TranscodeType> cloneBitmap() {
        return (BitmapRequestBuilder) super.cloneBuilder();
    }

    @Override
    public LoadTarget<TranscodeType> into(ImageView view) {
        return super.into(view);
    }

    @Override
    public BaseRequestBuilder cloneBuilder() {
        return this.cloneBitmap();
    }

    /**
     * Routes base-typed calls through placeholder, whose super call does the work, so either entry
     * point leaves the same state.
     */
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
        return this.cloneBitmap();
    }
}
