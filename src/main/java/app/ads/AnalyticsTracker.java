/*
 * Sends Google Analytics screen and event hits through one shared Tracker, which is built lazily
 * from the global_tracker XML config. logEvent is the entry point that also records a one-time
 * "install" event before it sends the requested event. A flag in the default shared preferences
 * guards that install event.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brivanix.video.vault.two.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
    private static AnalyticsTracker instance = null;
    private Context context;
    private static Tracker tracker;

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    public AnalyticsTracker(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build only one tracker; the field is static, so
     * every instance shares it.
     */
    private synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this.context).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    public void trackScreen(String screenName) {
        Tracker t = getTracker();
        // The screen name stays set on the tracker, so later hits sent through it carry this name
        // as well.
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public void trackEventWithLabel(String category, String event, String label) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(event).setLabel(label).build());
    }

    public void trackEvent(String category, String event) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(event).build());
    }
    /**
     *tracking install event
     */
    private void trackInstallOnce(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is written with a blocking commit before the event is sent, so the install
        // event is not attempted again even if sending it fails.
        if(!prefs.getBoolean("tracked_install",false)){
            prefs.edit().putBoolean("tracked_install",true).commit();
            Log.d("DEBUG","track install");
            trackEvent("Statistics","install");
        }
    }
    public void logEvent(String category, String event) {
        trackInstallOnce();
        Log.d("DEBUG","track event:"+category+":"+event);
        trackEvent(category, event);
    }
}
