/*
 * Handles package-install broadcasts for apps that are newly installed, not upgraded. It records
 * the package name, logs an analytics event, and starts GalleryService only when enough time has
 * passed since the last request time stored by AdManager. Each branch logs its own analytics
 * label, so every new install that passes the checks is counted whether or not the service starts.
 */
package com.brivanix.photo.vault.photovault.recommend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivanix.photo.vault.photovault.GalleryService;

import app.ads.AdManager;
import app.ads.AnalyticsTracker;
import app.ads.PromoNotifier;

public class PackageAddReceiver extends BroadcastReceiver {

    /**
     * Sent as the "from" extra so GalleryService receives this receiver's class name.
     */
    public static final String className = PackageAddReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // EXTRA_REPLACING is true when an existing app is reinstalled or updated; those
                // broadcasts are skipped.
                boolean isUpgrade = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (!isUpgrade) {
                    String packageName = intent.getDataString();
                    if (packageName != null && packageName.length() > 8) {
                        // Strip the "package:" prefix of the data URI
                        AdManager.recordPackageName(context, packageName.substring(8));
                        AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "新应用");
                        long lastRequestTime = AdManager.getRequestTime(context);

                        // The install limit is taken as seconds and converted to milliseconds; for
                        // example, 3600 gives 3,600,000.
                        long timeInterval = 1000L * PromoNotifier.getNewInstallLimit(context);

                        long curTime = System.currentTimeMillis();
                        // Math.abs measures the distance either way, so a stored time in the
                        // future still counts. With a limit of 3600 s, a request 600 s ago gives
                        // 600,000 < 3,600,000, so the service is not started.
                        if (Math.abs(curTime - lastRequestTime) >= timeInterval) {
                            Intent startIntent = new Intent(context, GalleryService.class);
                            startIntent.putExtra("from",className);
                            context.startService(startIntent);
                            AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "请求Time yes");
                        } else {
                            AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "请求Time no");
                        }
                    }
                }
            }
        }
    }
}
