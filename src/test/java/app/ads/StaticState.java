package app.ads;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The app keeps some state in static fields, which outlive each test's Application: the
 * preference store and the guards of unanswered HTTP requests. Each test starts without them.
 */
public final class StaticState {
    public static void reset() {
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPreferences.class, "prefs", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AdManager.class, "pendingRequests")).clear();
        ReflectionHelpers.setStaticField(PromoNotifier.class, "pendingRequest", null);
    }
}
