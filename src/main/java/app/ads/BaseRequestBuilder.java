package app.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The options of one load and its start, into(). The model is opened and decoded on a worker
 * thread, transformed for the target's size, then transcoded and delivered on the main thread to
 * the listener and the target.
 *
 * @param <ModelType>     what is loaded: a Uri or a URL string
 * @param <DataType>      the model's opened data
 * @param <ResourceType>  what the data decodes to (and what the memory cache keeps)
 * @param <TranscodeType> what the target receives
 */
public abstract class BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> implements Cloneable {
    /** A URL that does not answer within this time fails the load. */
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;

    final ImageLoader imageLoader;
    private final ModelLoadProvider<ModelType, DataType, ResourceType, TranscodeType> loadProvider;
    private final Class<TranscodeType> transcodeClass;
    private final LoadRequestTracker requestTracker;
    private final LoadLifecycle lifecycle;
    private ModelType model;
    private DataDecoder<DataType, ResourceType> decoder;
    private List<ResourceTransform<ResourceType>> transforms = new ArrayList<>();
    private ResourceTransition<? super TranscodeType> transition;
    private ImageLoadListener<? super ModelType, TranscodeType> listener;
    private boolean skipMemoryCache;
    private int overrideWidth;
    private int overrideHeight;
    private int timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    private int placeholderId;
    private int errorId;

    BaseRequestBuilder(Context context, Class<ModelType> modelClass, ModelLoadProvider<ModelType, DataType, ResourceType, TranscodeType> loadProvider, Class<TranscodeType> transcodeClass, ImageLoader imageLoader, LoadRequestTracker requestTracker, LoadLifecycle lifecycle) {
        this.loadProvider = loadProvider;
        this.transcodeClass = transcodeClass;
        this.imageLoader = imageLoader;
        this.requestTracker = requestTracker;
        this.lifecycle = lifecycle;
    }

    /**
     * A builder for another decode path of other's load: it takes other's model and memory-cache
     * choice.
     */
    BaseRequestBuilder(ModelLoadProvider<ModelType, DataType, ResourceType, TranscodeType> loadProvider, Class<TranscodeType> transcodeClass, BaseRequestBuilder<ModelType, ?, ?, ?> other) {
        this(null, null, loadProvider, transcodeClass, other.imageLoader, other.requestTracker, other.lifecycle);
        this.model = other.model;
        this.skipMemoryCache = other.skipMemoryCache;
    }

    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> load(ModelType model) {
        this.model = model;
        return this;
    }

    /**
     * Replaces the provider's decoder.
     */
    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> decoder(DataDecoder<DataType, ResourceType> decoder) {
        this.decoder = decoder;
        return this;
    }

    /**
     * Adds transforms, applied in the order they were added.
     */
    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> transform(ResourceTransform<ResourceType>... transformations) {
        for (ResourceTransform<ResourceType> transformation : transformations) {
            transforms.add(transformation);
        }
        return this;
    }

    /**
     * The drawable path's default look (a fade-in).
     */
    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> decodeOption(GifDecoderOption option) {
        this.transition = option;
        return this;
    }

    /**
     * Plays this view animation on the target's view when the image is shown.
     */
    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> animate(final int animationId) {
        this.transition = new ResourceTransition<Object>() {
            @Override
            public void apply(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animationId));
            }
        };
        return this;
    }

    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> listener(ImageLoadListener<? super ModelType, TranscodeType> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * true: the result is neither taken from nor put into the memory cache.
     */
    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> skipMemoryCache(boolean skip) {
        this.skipMemoryCache = skip;
        return this;
    }

    /**
     * The loader keeps no disk cache: every load reads its source, whatever the strategy. So do
     * sourceEncoder and encoder change nothing.
     */
    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> sourceEncoder(DataEncoder<DataType> sourceEncoder) {
        return this;
    }

    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> encoder(ResultEncoder<ResourceType> encoder) {
        return this;
    }

    /**
     * The size to transform to when the target's ImageView size is not known.
     */
    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> override(int width, int height) {
        this.overrideWidth = width;
        this.overrideHeight = height;
        return this;
    }

    /**
     * Connect and read timeout of a URL load.
     */
    public BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> timeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    /**
     * Shown on the target's view while the load runs.
     */
    public BaseRequestBuilder placeholderResource(int resourceId) {
        this.placeholderId = resourceId;
        return this;
    }

    /**
     * Shown on the target's view when the load fails (unless the listener handled it).
     */
    public BaseRequestBuilder errorResource(int resourceId) {
        this.errorId = resourceId;
        return this;
    }

    /**
     * Uses Object.clone, never clone(), which the subclasses send back here.
     */
    @SuppressWarnings("unchecked")
    public BaseRequestBuilder cloneBuilder() {
        try {
            BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType> clone = (BaseRequestBuilder<ModelType, DataType, ResourceType, TranscodeType>) super.clone();
            clone.transforms = new ArrayList<>(transforms);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    abstract void applyCenterCrop();

    abstract void applyFitCenter();

    /**
     * Shows the result in view. Without a transform of its own, the view's scale type picks
     * centre-crop or fit-centre.
     */
    public LoadTarget<TranscodeType> into(ImageView view) {
        if (transforms.isEmpty() && view.getScaleType() != null) {
            switch (view.getScaleType()) {
                case CENTER_CROP:
                    applyCenterCrop();
                    break;
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                    applyFitCenter();
                    break;
                default:
                    break;
            }
        }
        return into(new ImageViewTarget<TranscodeType>(view));
    }

    /**
     * Starts the load. A result in the memory cache is delivered at once.
     */
    public <Y extends LoadTarget<TranscodeType>> Y into(Y target) {
        new Request(target).start();
        return target;
    }

    /**
     * The target size: the view's (laid out, else its fixed layout size), else the override, else
     * 0 x 0, which leaves the image at its decoded size.
     */
    private int[] targetSize(ImageView view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int width = view.getWidth() > 0 ? view.getWidth() : params != null ? params.width : 0;
            int height = view.getHeight() > 0 ? view.getHeight() : params != null ? params.height : 0;
            if (width > 0 && height > 0) {
                return new int[]{width, height};
            }
        }
        return new int[]{overrideWidth, overrideHeight};
    }

    /**
     * One run of the load, with the builder's options as they were at into().
     */
    private final class Request implements Runnable {
        private final LoadTarget<TranscodeType> target;
        private final ImageView view;
        private final Object owner;
        private final ModelType model = BaseRequestBuilder.this.model;
        private final DataDecoder<DataType, ResourceType> decoder = BaseRequestBuilder.this.decoder != null ? BaseRequestBuilder.this.decoder : loadProvider.getDecoder();
        private final List<ResourceTransform<ResourceType>> transforms = new ArrayList<>(BaseRequestBuilder.this.transforms);
        private final ResourceTransition<? super TranscodeType> transition = BaseRequestBuilder.this.transition;
        private final ImageLoadListener<? super ModelType, TranscodeType> listener = BaseRequestBuilder.this.listener;
        private final boolean skipMemoryCache = BaseRequestBuilder.this.skipMemoryCache;
        private final int timeoutMillis = BaseRequestBuilder.this.timeoutMillis;
        private final int errorId = BaseRequestBuilder.this.errorId;
        private int width;
        private int height;
        private String key;

        Request(LoadTarget<TranscodeType> target) {
            this.target = target;
            this.view = target.getView();
            this.owner = view != null ? view : target;
        }

        void start() {
            requestTracker.track(owner, this);
            if (view != null && !transforms.isEmpty() && targetSize(view)[0] <= 0 && !ViewCompat.isLaidOut(view)) {
                // The transforms need the view's size: the load waits for the view's first layout.
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        load();
                    }
                });
                return;
            }
            load();
        }

        @SuppressWarnings("unchecked")
        private void load() {
            int[] size = targetSize(view);
            this.width = size[0];
            this.height = size[1];
            StringBuilder key = new StringBuilder().append(model).append('|').append(transcodeClass.getName())
                    .append('|').append(width).append('x').append(height);
            for (ResourceTransform<ResourceType> transform : transforms) {
                key.append('|').append(transform.getId());
            }
            this.key = key.toString();
            Object cached = skipMemoryCache ? null : imageLoader.getCached(this.key);
            if (cached != null) {
                deliver((ResourceType) cached, true);
                return;
            }
            if (view != null && placeholderId != 0) {
                view.setImageResource(placeholderId);
            }
            imageLoader.execute(this);
        }

        /**
         * On a worker thread.
         */
        @Override
        public void run() {
            DataType data = null;
            try {
                data = loadProvider.getModelLoader().open(model, timeoutMillis);
                ResourceType resource = decoder.decode(data);
                for (ResourceTransform<ResourceType> transform : transforms) {
                    resource = transform.transform(resource, width, height);
                }
                if (!skipMemoryCache) {
                    imageLoader.putCached(key, resource);
                }
                final ResourceType result = resource;
                imageLoader.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, false);
                    }
                });
            } catch (final Exception e) {
                imageLoader.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        fail(e);
                    }
                });
            } finally {
                if (data instanceof Closeable) {
                    try {
                        ((Closeable) data).close();
                    } catch (IOException ignored) {
                        // the result is already decoded
                    }
                }
            }
        }

        private void deliver(ResourceType resource, boolean fromMemoryCache) {
            if (!requestTracker.finish(owner, this) || !lifecycle.isActive()) {
                return;
            }
            TranscodeType result = loadProvider.getTranscoder().transcode(resource);
            if (listener == null || !listener.onResourceReady(result, model, target, fromMemoryCache, true)) {
                target.onResourceReady(result, transition);
            }
        }

        private void fail(Exception e) {
            if (!requestTracker.finish(owner, this) || !lifecycle.isActive()) {
                return;
            }
            if ((listener == null || !listener.onException(e, model, target, true)) && view != null && errorId != 0) {
                view.setImageResource(errorId);
            }
        }
    }

    /**
     * The target into(ImageView) uses: sets the Bitmap or Drawable on the view.
     */
    private static final class ImageViewTarget<R> implements LoadTarget<R> {
        private final ImageView view;

        ImageViewTarget(ImageView view) {
            this.view = view;
        }

        @Override
        public ImageView getView() {
            return view;
        }

        @Override
        public void onResourceReady(R resource, ResourceTransition<? super R> transition) {
            if (resource instanceof Bitmap) {
                view.setImageBitmap((Bitmap) resource);
            } else {
                view.setImageDrawable((Drawable) resource);
            }
            if (transition != null) {
                transition.apply(view);
            }
        }
    }
}
