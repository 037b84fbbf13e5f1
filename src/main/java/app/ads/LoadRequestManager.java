package app.ads;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts loads for one context: a file or content Uri, or an http(s) URL.
 */
public class LoadRequestManager {
    private final Context context;
    private final ImageLoader imageLoader;
    private final LoadLifecycle lifecycle;
    private final OptionsApplier optionsApplier = new OptionsApplier();

    LoadRequestManager(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.lifecycle = new LoadLifecycle(context);
    }

    public GifThumbnailRequestBuilder<Uri> load(Uri uri) {
        return load(Uri.class, uri);
    }

    /**
     * An http(s) URL; a string without a scheme is taken as a file path.
     */
    public GifThumbnailRequestBuilder<String> load(String url) {
        return load(String.class, url);
    }

    private <T> GifThumbnailRequestBuilder<T> load(Class<T> modelClass, T model) {
        GifThumbnailRequestBuilder<T> builder = optionsApplier.apply(new GifThumbnailRequestBuilder<>(modelClass,
                this.<T>streamLoader(), this.<T>fileDescriptorLoader(), context, imageLoader,
                imageLoader.getRequestTracker(), lifecycle, optionsApplier));
        builder.load(model);
        return builder;
    }

    private static Uri toUri(Object model) {
        if (model instanceof Uri) {
            return (Uri) model;
        }
        Uri uri = Uri.parse((String) model);
        return uri.getScheme() == null ? Uri.fromFile(new File((String) model)) : uri;
    }

    private static boolean isHttp(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /**
     * A URL's body (an answer other than 2xx is an error), else the content resolver's stream.
     */
    private <T> DataModelLoader<T, InputStream> streamLoader() {
        return (model, timeoutMillis) -> {
            Uri uri = toUri(model);
            if (!isHttp(uri)) {
                return context.getContentResolver().openInputStream(uri);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            return connection.getInputStream();
        };
    }

    /**
     * A file or content Uri's file descriptor (a video's frame is read from it); a URL has none.
     */
    private <T> DataModelLoader<T, ParcelFileDescriptor> fileDescriptorLoader() {
        return (model, timeoutMillis) -> {
            Uri uri = toUri(model);
            return isHttp(uri) ? null : context.getContentResolver().openFileDescriptor(uri, "r");
        };
    }

    /**
     * Every builder the manager hands out passes through apply, the place for options common to
     * all its loads. The app sets none, so a builder comes back as it went in.
     */
    public static class OptionsApplier {
        public <B extends BaseRequestBuilder<?, ?, ?, ?>> B apply(B builder) {
            return builder;
        }
    }
}
