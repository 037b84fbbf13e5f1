package app.ads;

/**
 * Changes a decoded resource for a target size; a size of 0 means unknown and leaves it as it is.
 * The id tells transforms apart in the memory cache's keys.
 */
public interface ResourceTransform<T> {
    T transform(T resource, int width, int height);

    String getId();
}
