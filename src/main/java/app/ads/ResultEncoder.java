package app.ads;

/**
 * Would write a load's transformed result to a disk cache. The loader keeps no disk cache, so an
 * encoder given to a builder is never called.
 */
public interface ResultEncoder<T> {
}
