/*
 * Static helpers for a promotion flow. Some build paths under the app's files directory for a
 * resource folder, an images folder and a zip. Others send a show-screen broadcast and open an
 * app's Play Store page, either in the Play Store app or on the web. isPackageInstalled gates the
 * in-app route, and checkConnectionAndPing tests reachability by running one ping on a background
 * thread. Analytics events record whether Play Store is present, whether the network is down, and
 * the ping outcome.
 */
package app.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PromoUtils {

    public static String videoLimitKey = "new_video_limit";
    public static String installLimitKey = "new_install_limit";
    public static String confUrl = "https://config.example/conf.json";


    public static String getResFile(Context context) {
        // Paths are plain string joins onto getFilesDir(); nothing here creates the directories or
        // the zip.
        return context.getFilesDir() + "/resFile";
    }

    public static String getImagesDir(Context context) {
        return context.getFilesDir() + "/resFile/images";
    }

    public static String getImagesZipPath(Context context) {
        return context.getFilesDir() + "/resFile/images.zip";
    }

    public static void sendShowViewBroadcast(Context context) {
        // Receivers must register this exact action string; the only extra sent is option=show.
        Intent intent = new Intent("com.brivanix.photo.valut.show.screenview");
        intent.putExtra("option", "show");
        context.sendBroadcast(intent);
    }

    /**
     * True only if the name is non-empty, the Play Store app is installed and startActivity did
     * not throw; in every other case it returns false.
     */
    public static boolean openPlayStoreListing(Context context, String packageName) {
        boolean result = false;
        if (packageName != null && packageName.length() != 0) {
            if (isPackageInstalled(context, "com.android.vending")) {
                AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广告界面", "有Google Play");
                String url = "market://details?id=" + packageName + "&referrer=utm_source%3DVideoLock_stack3";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Pinning the package keeps the market URI from resolving to another handler.
                // NEW_TASK lets a non-activity context start it.
                intent.setPackage("com.android.vending");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                result = startActivitySafely(context, intent);
            } else {
                AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广告界面", "没有Google Play");
            }
        }

        return result;
    }


    /**
     * Unlike openPlayStoreListing, there is no install check or catch here, so a failure from
     * startActivity reaches the caller; a null name becomes "null" in the URL.
     */
    public static void openPlayStoreWebPage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3DVideoLock_stack3"));
        context.startActivity(intent);
    }

    /**
     * Any exception from startActivity is logged and swallowed, so callers see only true or false;
     * a null context or intent returns false without trying.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        boolean result = false;
        if (context != null && intent != null) {
            try {
                context.startActivity(intent);
                result = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 检测是否安装了某个应用
     *
     * @param applicationPackageName 应用包名
     */
    public static boolean isPackageInstalled(Context context, String applicationPackageName) {
        boolean result = false;
        if (applicationPackageName != null) {
            PackageInfo packageInfo = null;

            try {
                // Flag 0 asks for no extra package details; NameNotFoundException is the
                // not-installed case and leaves result false.
                packageInfo = context.getPackageManager().getPackageInfo(applicationPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (packageInfo != null) {
                result = true;
            }
        }

        return result;
    }

    public static void checkConnectionAndPing(Context context) {
        // Being offline is only logged; the ping is still started either way.
        if (!AdManager.isNetworkConnected(context)) {
            AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广告界面", "网络未连接");
        }

        pingGoogleAsync(context);
    }

    // Pings a Google host on a background thread and reports the outcome to analytics.
    public static void pingGoogleAsync(final Context context) {
        (new Thread() {
            private InputStream inputStream = null;
            private BufferedReader reader = null;

            @Override
            public void run() {
                super.run();
                // Stays empty if exec or waitFor throws, so analytics then gets the label with
                // nothing after the colon.
                String pingResult = "";
                Process process = null;

                try {
                    // One packet (-c 1) with a one-second deadline (-w 1). waitFor blocks this
                    // worker thread, and an exit code of 0 means a reply arrived.
                    process = Runtime.getRuntime().exec("ping -c 1 -w 1 clients1.google.com");
                    int exitCode = process.waitFor();
                    // Output is read only after the process has ended and is just printed; the
                    // verdict comes from the exit code alone.
                    this.inputStream = process.getInputStream();
                    this.reader = new BufferedReader(new InputStreamReader(this.inputStream));
                    StringBuffer sb = new StringBuffer();

                    String line;
                    while ((line = this.reader.readLine()) != null) {
                        sb.append(line);
                    }

                    System.out.println(sb.toString());
                    if (exitCode == 0) {
                        pingResult = "success";
                    } else {
                        pingResult = "fail";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Reader and stream are closed separately, each with its own catch, so a
                    // failure on one does not skip the other.
                    if (this.reader != null) {
                        try {
                            this.reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (this.inputStream != null) {
                        try {
                            this.inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

                System.out.println("ping结果：" + pingResult);
                AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广告界面", "ping结果：" + pingResult);
            }
        }).start();
    }
}
