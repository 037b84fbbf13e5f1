/*
 * Hands out one shared loader per Application context through with(context) and gives its request
 * builders the parts a load needs: load providers, transcoders, transforms, the request tracker
 * and a memory cache. Opening and decoding work goes to two shared daemon worker threads through
 * execute, and postToMain hands results back on the main looper. Decoding tries the data's stream
 * with BitmapFactory first and falls back to a video frame read from the file descriptor. The
 * loader instance is swapped only when get sees a different Application, so its cache lives as
 * long as that Application.
 */
package app.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.bumptech.glide.load.DecodeFormat;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's image loader: {@code ImageLoader.with(context).load(uri or url)...into(target)}.
 * Files, content Uris and http(s) URLs are opened and decoded on two worker threads (images with
 * BitmapFactory, videos as their frame), transformed, kept in a memory cache and delivered on the
 * main thread.
 */
public class ImageLoader {
    /**
     * Static, so every loader instance shares these two threads; work beyond two tasks waits in
     * the pool's queue, and daemon threads do not keep the process alive.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "ImageLoader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Identity transcoder, used whenever the decoded class is already the class the target
     * receives.
     */
    private static final ResultTranscoder<Object, Object> UNCHANGED = resource -> resource;
    /**
     * Read and replaced only inside the synchronized get.
     */
    private static ImageLoader instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DecoderContext decoderContext = new DecoderContext();
    /**
     * Both decoders share one DecoderContext and the same DecodeFormat, so streams and video
     * frames come out in the same config.
     */
    private final InputStreamBitmapDecoder streamDecoder = new InputStreamBitmapDecoder(decoderContext, getDecodeFormat());
    private final ParcelFileBitmapDecoder frameDecoder = new ParcelFileBitmapDecoder(decoderContext, getDecodeFormat());
    /**
     * The decoder handed out is decode itself; the image provider below wraps the same result in a
     * DecodedImage.
     */
    private final ModelLoaderProvider<StreamOrFileData, Bitmap> bitmapProvider = () -> this::decode;
    private final ModelLoaderProvider<StreamOrFileData, DecodedImage> imageProvider = () -> data -> new DecodedImage(decode(data));
    private final ResultTranscoder<DecodedImage, ImageDrawable> drawableTranscoder;
    private final BitmapTransformer centerCrop = new BitmapTransformer(true);
    private final BitmapTransformer fitCenter = new BitmapTransformer(false);
    private final ResourceTransform<DecodedImage> drawableCenterCrop = forImage(centerCrop);
    private final ResourceTransform<DecodedImage> drawableFitCenter = forImage(fitCenter);
    private final LoadRequestTracker requestTracker = new LoadRequestTracker();
    /** Transformed images by model, size and transforms, up to an eighth of the heap. */
    private final LruCache<String, Object> memoryCache = new LruCache<String, Object>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Object value) {
            // Entries must be a DecodedImage or a Bitmap; any other value would fail the cast
            // here.
            return (value instanceof DecodedImage ? ((DecodedImage) value).getBitmap() : (Bitmap) value).getByteCount();
        }
    };

    private ImageLoader(Context context) {
        this.context = context;
        // Built in the constructor because it needs the Application context's resources.
        this.drawableTranscoder = image -> new ImageDrawable(context.getResources(), image.getBitmap());
    }

    public static LoadRequestManager with(Context context) {
        return new LoadRequestManager(context, get(context));
    }

    /**
     * One loader per Application (a new Application, as in each test, gets a new one).
     */
    private static synchronized ImageLoader get(Context context) {
        Context application = context.getApplicationContext();
        // Compared by reference: a different Application object replaces the loader, and with it
        // the old cache.
        if (instance == null || instance.context != application) {
            instance = new ImageLoader(application);
        }
        return instance;
    }

    /**
     * An image's stream is decoded first; when it is no image, the file's video frame.
     */
    private Bitmap decode(StreamOrFileData data) throws IOException {
        // A stream that is not an image gives null rather than an exception, so the video-frame
        // path still gets its turn; an http URL has no file descriptor, so a non-image URL ends in
        // the IOException below.
        Bitmap bitmap = data.getStream() != null ? streamDecoder.decode(data.getStream()) : null;
        if (bitmap == null && data.getFileDescriptor() != null) {
            bitmap = frameDecoder.decode(data.getFileDescriptor());
        }
        if (bitmap == null) {
            throw new IOException("Neither an image nor a video frame");
        }
        return bitmap;
    }

    private static ResourceTransform<DecodedImage> forImage(final BitmapTransformer transformer) {
        return new ResourceTransform<DecodedImage>() {
            @Override
            public DecodedImage transform(DecodedImage image, int width, int height) {
                Bitmap result = transformer.transform(image.getBitmap(), width, height);
                // When the transformer hands back the same bitmap, the original wrapper is reused;
                // the id is passed through, so cache keys match those of the bitmap form.
                return result == image.getBitmap() ? image : new DecodedImage(result);
            }

            @Override
            public String getId() {
                return transformer.getId();
            }
        };
    }

    DecoderContext getDecoderContext() {
        return decoderContext;
    }

    DecodeFormat getDecodeFormat() {
        return DecodeFormat.DEFAULT;
    }

    BitmapTransformer getCenterCropTransformer() {
        return centerCrop;
    }

    BitmapTransformer getFitCenterTransformer() {
        return fitCenter;
    }

    ResourceTransform<DecodedImage> getDrawableCenterCrop() {
        return drawableCenterCrop;
    }

    ResourceTransform<DecodedImage> getDrawableFitCenter() {
        return drawableFitCenter;
    }

    @SuppressWarnings("unchecked")
    <Z, R> ResultTranscoder<Z, R> getTranscoder(Class<Z> decodedClass, Class<R> transcodeClass) {
        // Class identity: a load whose decoded and transcoded types are the same class gets the
        // identity transcoder.
        if (decodedClass == transcodeClass) {
            return (ResultTranscoder<Z, R>) (ResultTranscoder<?, ?>) UNCHANGED;
        }
        if (decodedClass == DecodedImage.class && transcodeClass == ImageDrawable.class) {
            return (ResultTranscoder<Z, R>) (ResultTranscoder<?, ?>) drawableTranscoder;
        }
        // Every other pair of classes is rejected when the request is built, not during the load.
        throw new IllegalArgumentException("No transcoder from " + decodedClass + " to " + transcodeClass);
    }

    @SuppressWarnings("unchecked")
    <T, Z> ModelLoaderProvider<T, Z> getLoadProvider(Class<T> dataClass, Class<Z> decodedClass) {
        // Only StreamOrFileData can be decoded, into a Bitmap or a DecodedImage; anything else
        // throws.
        if (dataClass == StreamOrFileData.class && decodedClass == Bitmap.class) {
            return (ModelLoaderProvider<T, Z>) (ModelLoaderProvider<?, ?>) bitmapProvider;
        }
        if (dataClass == StreamOrFileData.class && decodedClass == DecodedImage.class) {
            return (ModelLoaderProvider<T, Z>) (ModelLoaderProvider<?, ?>) imageProvider;
        }
        throw new IllegalArgumentException("No decoder from " + dataClass + " to " + decodedClass);
    }

    LoadRequestTracker getRequestTracker() {
        return requestTracker;
    }

    Object getCached(String key) {
        return memoryCache.get(key);
    }

    void putCached(String key, Object resource) {
        memoryCache.put(key, resource);
    }

    /**
     * Runs on one of the two shared worker threads; a callback made from work must go through
     * postToMain.
     */
    void execute(Runnable work) {
        WORKERS.execute(work);
    }

    /**
     * Delivers on the main looper in posting order.
     */
    void postToMain(Runnable delivery) {
        mainHandler.post(delivery);
    }
}
