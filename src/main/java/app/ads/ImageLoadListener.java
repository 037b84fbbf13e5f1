package app.ads;

/**
 * Hears how a load ends, on the main thread. Returning true means the listener has handled it and
 * the target is not told (on failure: the error image is not shown).
 */
public interface ImageLoadListener<T, R> {
    boolean onException(Exception e, T model, LoadTarget<R> target, boolean isFirstResource);

    boolean onResourceReady(R resource, T model, LoadTarget<R> target, boolean isFromMemoryCache, boolean isFirstResource);
}
