package app.ads;

/**
 * Callback with no arguments, raised when the user starts an input.
 */
public interface InputStartListener {
    void onInputStarted();
}
