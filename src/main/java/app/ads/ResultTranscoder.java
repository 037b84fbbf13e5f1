package app.ads;

/**
 * Turns a decoded resource into what the target receives (a Bitmap, or an ImageDrawable).
 */
public interface ResultTranscoder<Z, R> {
    R transcode(Z resource);
}
