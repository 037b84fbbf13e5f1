package app.ads;

/**
 * Priority of a load. Every load runs at DEFAULT: the loader's worker threads take them in order.
 */
public enum LoadPriority {
    DEFAULT
}
