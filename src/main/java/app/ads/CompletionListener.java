package app.ads;

/**
 * Callback with no arguments, raised when something has finished.
 */
public interface CompletionListener {
    void onComplete();
}
