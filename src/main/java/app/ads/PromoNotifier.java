/*
 * Shows and cancels one promotional notification, and supplies two numeric limits read from a
 * cache. showNotification and cancelNotification share the static notificationShown flag and
 * notification id 700. getNewVideoLimit and getNewInstallLimit read CacheStore; when a value is
 * missing or unparsable, they start fetchRemoteConfig and return a default. fetchRemoteConfig
 * writes both keys back into CacheStore, and pendingRequest keeps only one request in flight. All
 * state is static, so it is shared across callers for the life of the process.
 */
package app.ads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;
import com.brivanix.video.vault.two.R;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoNotifier {
    public static final String TAG = PromoNotifier.class.getName();
    /**
     * True after showNotification, false after cancelNotification. It decides whether the next
     * notification plays sound and vibration.
     */
    public static boolean notificationShown = false;

    private static HashMap<String, Double> configCache = new HashMap<>();

    /**
     * Non-null while a config request is in flight. It is cleared on both success and error, so a
     * later call can try again.
     */
    private static RequestCall pendingRequest;

    public static void showNotification(Context context) {
        String title = context.getString(R.string.more_new_title);
        String content = context.getString(R.string.more_new_text);
        Intent intent = new Intent(context, PhotoVaultActivity.class);
        intent.putExtra("from", PromoNotifier.TAG);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_lock)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setWhen(System.currentTimeMillis())
                .setContentText(content)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(context, 600, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = builder.build();
        // Plain assignment, so FLAG_AUTO_CANCEL replaces any flags set by the builder.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        AppPreferences spf = AppPreferences.getInstance(context);
        // Sound and vibration only when no notification is already showing
        if (spf.getBoolean("notification_sound", true) && !notificationShown) {
            notification.defaults = Notification.DEFAULT_ALL;
            AnalyticsTracker.getInstance(context).trackEventWithLabel("广播", "广播", "显示（新）");
        } else {
            AnalyticsTracker.getInstance(context).trackEventWithLabel("广播", "广播", "显示（旧）");
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing id 700 replaces any earlier promo notification instead of stacking a second one.
        notificationManager.notify(700, notification);
        notificationShown = true;

    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id as in showNotification, so this removes that notification. It also clears the
        // flag so the next one can make sound again.
        notificationManager.cancel(700);
        notificationShown = false;
    }

    public static int getNewVideoLimit(Context context) {

        // -1 marks "no usable value". A cached "5" or " 5 " gives 5, while a missing entry or
        // "abc" stays -1.
        int limit = -1;
        String str = CacheStore.getInstance(context).get(PromoUtils.videoLimitKey);
        if (str != null) {
            try {
                limit = Integer.parseInt(str.trim());

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // A cached "-1" is also treated as missing. Each such call fires a fetch and returns 3 for
        // now; later calls read the fetched value.
        if (limit == -1) {
            fetchRemoteConfig(context);
            limit = 3;
        }

        return limit;
    }

    /**
     * Same as getNewVideoLimit, but reads installLimitKey and falls back to 60.
     */
    public static int getNewInstallLimit(Context context) {

        // For example, a cached "90" gives 90, and a missing or unparsable entry gives 60 after
        // starting a fetch.
        int limit = -1;
        String str = CacheStore.getInstance(context).get(PromoUtils.installLimitKey);
        if (str != null) {
            try {
                limit = Integer.parseInt(str.trim());

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (limit == -1) {
            fetchRemoteConfig(context);
            limit = 60;
        }

        return limit;
    }


    /**
     * Loads the limits from the remote config; at most one request runs at a time.
     */
    public static void fetchRemoteConfig(final Context context) {
        // Does nothing when offline or when a request is already pending, so a burst of limit
        // lookups sends only one request.
        if (AdManager.isNetworkConnected(context) && pendingRequest == null) {
            pendingRequest = OkHttpUtils.get().url(PromoUtils.confUrl).build();
            pendingRequest.execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    handleConfigResponse(response, id);
                }

                @Override
                public String parseNetworkResponse(Response response, int id) throws IOException {
                    return super.parseNetworkResponse(response, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    pendingRequest = null;
                }

                public void handleConfigResponse(String response, int id) {
                    // Cleared before parsing, so a malformed response does not block later
                    // fetches.
                    pendingRequest = null;
                    try {
                        JSONObject object = new JSONObject(response);
                        // Both keys are read with getString, which throws when a key is absent. If
                        // only the install key is missing, the video value has already been
                        // stored. The same third argument is passed to both puts.
                        CacheStore.getInstance(context).put(PromoUtils.videoLimitKey, object.getString(PromoUtils.videoLimitKey), 28800);
                        CacheStore.getInstance(context).put(PromoUtils.installLimitKey, object.getString(PromoUtils.installLimitKey), 28800);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
