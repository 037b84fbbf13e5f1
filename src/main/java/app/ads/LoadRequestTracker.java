package app.ads;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the latest load of each view (or view-less target), so a slower, older load of a reused
 * row's ImageView never lands over the newer one. Used on the main thread only.
 */
public class LoadRequestTracker {
    private final Map<Object, Object> current = new WeakHashMap<>();

    void track(Object owner, Object request) {
        current.put(owner, request);
    }

    /**
     * Ends request; answers whether it was still the owner's latest load (only then is it delivered).
     */
    boolean finish(Object owner, Object request) {
        if (current.get(owner) != request) {
            return false;
        }
        current.remove(owner);
        return true;
    }
}
