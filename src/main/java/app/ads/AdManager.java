/*
 * Drives a promotion flow. It posts the given parameters to a recommendation endpoint, stores each
 * usable reply on a stack persisted in CacheStore, and lets callers pop entries one at a time.
 * Separately, it compares an image archive's ETag through a HEAD request and sends a message to
 * the caller's Handler when the archive must be fetched. It then downloads the archive and
 * extracts it on a background thread into the images directory. A shared pendingRequests map,
 * keyed per request kind, refuses a second request of the same kind until the first one's callback
 * clears its key.
 */
package app.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brivanix.photo.vault.photovault.recommend.RecommendEntity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AdManager {

    /**
     * Used as a set of in-flight request keys: values are always null and only the presence of a
     * key matters, which HashMap permits. The download uses the archive URL with a "2" appended as
     * its key, so it does not collide with the HEAD check on the same URL.
     */
    private static Map<String, Double> pendingRequests = Collections.synchronizedMap(new HashMap<String, Double>());

    /**
     * Requests below go through whatever client OkHttpUtils holds, so calling this first gives
     * them 10-second connect and read timeouts.
     */
    public static void initHttpClient() {
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .build();
        OkHttpUtils.initClient(mOkHttpClient);
    }

    /**
     * Guards run in this order: the stack is initialised, the network must be up, no
     * recommendation request may be in flight, and there must be at least three parameters. Each
     * failed guard logs an analytics event and returns before the key is set. The key is removed
     * in both onError and onResponse, so any finished request unblocks the next call.
     */
    public static void requestRecommend(final Context context, HashMap<String, String> params) {
        // Runs before the guards, so the stored stack is prepared even when no request is sent.
        AdManager.initEntityStack(context);
        if (!isNetworkConnected(context)) {
            AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "请求准备失败--网络未连接");
            return;
        }
        if (pendingRequests.containsKey("http://audience.promo.example/v1/index.php")) {
            AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "请求准备失败--请求正在进行");
            return;
        }
        if (params == null || params.size() < 3) {
            AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "请求准备失败--参数不对");
            return;
        }
        pendingRequests.put("http://audience.promo.example/v1/index.php", null);

        OkHttpUtils.post().url("http://audience.promo.example/v1/index.php")
                .params(params)
                .build()
                .execute(new RecommendCallback() {

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // Recorded package names are dropped on failure as well as on success, so
                        // the list restarts empty after every attempt.
                        clearRecordedPackages(context);
                        pendingRequests.remove("http://audience.promo.example/v1/index.php");
                        AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "请求失败");
                    }

                    @Override
                    public void onResponse(RecommendEntity entity, int id) {
                        System.out.println("回应------->" + entity);
                        AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "请求成功");
                        // Only a successful reply updates the request time; after errors
                        // getRequestTime keeps returning the previous value.
                        saveRequestTime(context, System.currentTimeMillis());
                        clearRecordedPackages(context);
                        pendingRequests.remove("http://audience.promo.example/v1/index.php");
                        // A reply with no package name means nothing to show and is not stored;
                        // any other reply goes onto the stack for RecommendDialog to pop.
                        if (entity == null || entity.getPackage_name() == null) {
                            AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "不要显示广告");
                        } else {
                            AdManager.pushEntity(context, entity);
                            AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "要显示广告");
                            System.out.println("------------->" + entity);
                        }
                    }
                });
    }

    /**
     * 检查资源文件是否需要更新
     */
    public static void checkImageUpdate(final Context context, final Handler handler) {
        // Sends message 132 in two cases: when the server ETag differs from the one saved under
        // "ad_res_etag", or when it matches but the local zip is missing. In both cases it saves
        // the new ETag first. With a matching ETag and an existing zip, nothing is sent. The
        // decision is made inside parseNetworkResponse, so onResponse only clears the key.
        if (pendingRequests.containsKey("http://s3.amazonaws.com/promo-bucket/audience/images.zip")) {
            AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广告后台请求", "HEAD请求准备失败--请求正在进行");
            return;
        }
        pendingRequests.put("http://s3.amazonaws.com/promo-bucket/audience/images.zip", null);

        OkHttpUtils.head().url("http://s3.amazonaws.com/promo-bucket/audience/images.zip").build().execute(new Callback() {
            @Override
            public Object parseNetworkResponse(Response response, int id) {
                String etag = response.header("ETAG");
                String oldEtag = CacheStore.getInstance(context).getString("ad_res_etag");

                if (!etag.equals(oldEtag)) {
                    AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广告后台请求", "ETAG不同");
                    // The ETag is saved before any download succeeds, so the next check sees a
                    // matching value. The missing-zip branch below is what still triggers a fetch
                    // if that download failed.
                    CacheStore.getInstance(context).putString("ad_res_etag", etag);
                    handler.sendEmptyMessage(132);

                } else {
                    File zipFile = new File(PromoUtils.getImagesZipPath(context));
                    if (!zipFile.exists()) {
                        AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广告后台请求", "ZIP文件不存在");
                        CacheStore.getInstance(context).putString("ad_res_etag", etag);
                        handler.sendEmptyMessage(132);
                    }
                }

                pendingRequests.remove("http://s3.amazonaws.com/promo-bucket/audience/images.zip");
                return null;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                pendingRequests.remove("http://s3.amazonaws.com/promo-bucket/audience/images.zip");
                // 1 * 1000 * 60 * 30 = 1,800,000 ms before message 231 is sent.
                handler.sendEmptyMessageDelayed(231, 1 * 1000 * 60 * 30);//半个小时后重新检测资源更新
                AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广告后台请求", "Head请求失败：" + e.getMessage());
            }

            @Override
            public void onResponse(Object response, int id) {
                pendingRequests.remove("http://s3.amazonaws.com/promo-bucket/audience/images.zip");
            }
        });

    }

    /**
     * Downloads the archive into the res directory as images.zip, then extracts it into the images
     * directory on a new thread. Its in-flight key differs from the HEAD check's key, so a check
     * and a download can overlap. On error the partial zip is deleted and message 132 is sent
     * again.
     */
    public static void downloadImagesZip(final Context context, final Handler handler) {
        File resDir = new File(PromoUtils.getResFile(context));
        final File imageDir = new File(PromoUtils.getImagesDir(context));
        if (!resDir.exists()) {
            // Created before the request so FileCallBack has a directory to write into.
            resDir.mkdirs();
        }
        if (pendingRequests.containsKey("http://s3.amazonaws.com/promo-bucket/audience/images.zip2")) {
            AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "Res请求准备失败--请求正在进行");
            return;
        }
        pendingRequests.put("http://s3.amazonaws.com/promo-bucket/audience/images.zip2", null);

        OkHttpUtils.get().url("http://s3.amazonaws.com/promo-bucket/audience/images.zip").build().execute(new FileCallBack(resDir.getAbsolutePath(), "images.zip") {

            @Override
            public void onError(Call call, Exception e, int i) {
                // Removing the zip matters to checkImageUpdate: with an unchanged ETag, it only
                // asks for a fetch when this file is missing.
                new File(PromoUtils.getImagesZipPath(context)).delete();
                pendingRequests.remove("http://s3.amazonaws.com/promo-bucket/audience/images.zip2");
                AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广告后台请求", "Res请求失败：" + e.getMessage());
                handler.sendEmptyMessageDelayed(132, 1000);//1秒后重新下载图片zip包
            }

            @Override
            public void onResponse(File response, int i) {
                pendingRequests.remove("http://s3.amazonaws.com/promo-bucket/audience/images.zip2");
                AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广告后台请求", "请求成功");
                // A missing or non-regular result is deleted when non-null and not extracted; no
                // message is sent to the handler in this case.
                if (response == null || !response.exists() || !response.isFile()) {
                    if (response != null) {
                        response.delete();
                    }
                } else {

                    new Thread() {
                        public void run() {
                            super.run();
                            try {
                                if (!imageDir.exists()) {
                                    imageDir.mkdirs();
                                }
                                AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广告后台请求", "解压zip");
                                unzipFile(response, imageDir.getAbsolutePath());
                            } catch (IOException e) {
                                // Deleting the zip after a failed extraction means the next check,
                                // even with the same ETag, finds it missing and asks for a new
                                // download.
                                response.delete();
                                e.printStackTrace();
                            }

                        }
                    }.start();

                }
            }

        });
    }


    /**
     * Extracts every entry under dir except names containing a ".." segment. Directory entries use
     * mkdir, which creates only the last level. File entries go through createZipEntryFile, which
     * creates all parent folders first. The return value is always 0, and failures surface only as
     * IOException; try-with-resources closes the ZipFile and both streams even when copying
     * throws.
     */
    public static int unzipFile(File zipFile, String dir) throws IOException {
        try (ZipFile zf = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (hasParentReference(entry.getName())) {
                    Log.d("upZipFile", "skip entry = " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    Log.d("upZipFile", "ze.getName() = " + entry.getName());
                    String str = new File(dir, entry.getName()).getPath();
                    Log.d("upZipFile", "str = " + str);
                    File decompressDirFile = new File(str);
                    decompressDirFile.mkdir();
                    continue;
                }
                Log.d("upZipFile", "ze.getName() = " + entry.getName());
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(createZipEntryFile(dir, entry.getName())));
                     InputStream is = new BufferedInputStream(zf.getInputStream(entry))) {
                    int readLen = 0, len = 1024;
                    byte[] buf = new byte[len];

                    // Only readLen bytes are written each pass, so a short final chunk, for
                    // example 300 of 1024 bytes, is not padded.
                    while ((readLen = is.read(buf, 0, len)) != -1) {
                        os.write(buf, 0, readLen);
                    }
                }
            }
        }
        Log.d("upZipFile", "finishssssssssssssssssssss");
        return 0;
    }

    /**
     * Backslashes count as separators, and a segment must be exactly "..": "a/../b" and "a\..\b"
     * return true, while "a..b/c" returns false.
     */
    private static boolean hasParentReference(String name) {
        for (String part : name.replace('\\', '/').split("/")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For toPath "/res" and name "img/v2/a.png", fileNames is [img, v2, a.png]. The loop creates
     * "/res/img/" and then "/res/img/v2/", and the result is "/res/img/v2/a.png". A name without
     * "/" maps straight to toPath/name.
     */
    public static File createZipEntryFile(String toPath, String name) {
        String[] fileNames = name.split("/");
        File retval;
        //處理zipEntry本身可能是包含目录的檔，建立出目录
        if (fileNames.length > 1) {
            String firstFilePath = new File(toPath).getPath() + File.separator;
            for (int i = 0; i < fileNames.length - 1; i++) {
                firstFilePath += fileNames[i] + "/";
                File dirFile = new File(firstFilePath);
                if (dirFile.exists()) continue;
                dirFile.mkdirs();
                Log.d("getRealFileName", "create dir = " + firstFilePath + "/" + fileNames[i]);
            }
            retval = new File(firstFilePath, fileNames[fileNames.length - 1]);
            Log.d("upZipFile", "2ret = " + retval);
        } else {
            retval = new File(toPath, name);
        }
        return retval;
    }

    /**
     * The first time the "version_1" marker is absent or different, this stores an empty stack and
     * writes the marker; every later call does nothing. requestRecommend and RecommendDialog both
     * call it before using the stack.
     */
    public static void initEntityStack(Context context) {
        if (CacheStore.getInstance(context).getString("version_1") == null || !CacheStore.getInstance(context).getString("version_1").equals("version_1")) {
            Stack<RecommendEntity> stack = new Stack<>();
            CacheStore.getInstance(context).putObject("stack_entity_key", stack);
            CacheStore.getInstance(context).putString("version_1", "version_1");
        }
    }

    /**
     * Read-modify-write: load the stack (or start a new one), push, then store it back with
     * putObject. entity must be non-null, since toString is called on it.
     */
    public static void pushEntity(Context context, RecommendEntity entity) {
        Stack<RecommendEntity> stack = (Stack<RecommendEntity>) CacheStore.getInstance(context).getObject("stack_entity_key");
        if (stack == null) {
            stack = new Stack<>();
        }
        stack.push(entity);
        System.out.println("push数据------->" + entity.toString());
        CacheStore.getInstance(context).putObject("stack_entity_key", stack);
        System.out.println("入栈后的数据个数------->" + stack.size());
    }

    /**
     * Returns the most recently pushed entity, last in first out, or null when the stack is absent
     * or empty. The smaller stack is stored back only after a successful pop.
     */
    public static RecommendEntity popEntity(Context context) {
        Stack<RecommendEntity> stack = (Stack<RecommendEntity>) CacheStore.getInstance(context).getObject("stack_entity_key");
        if (stack == null || stack.size() == 0) {
            return null;
        }
        RecommendEntity entity = null;
        try {
            entity = stack.pop();
            System.out.println("pop数据------->" + entity.toString());
            System.out.println("出栈后的数据个数------->" + stack.size());
            CacheStore.getInstance(context).putObject("stack_entity_key", stack);
        } catch (EmptyStackException e) {
            AnalyticsTracker.getInstance(context).trackEventWithLabel("推广广告", "广播", "EmptyStackException");
        }
        return entity;
    }

    /**
     * Each package without FLAG_SYSTEM is followed by ";", as in "a.b;c.d;". Returns null rather
     * than an empty string when there are none.
     */
    public static String getNonSystemPackages(Context context) {
        final PackageManager pm = context.getPackageManager();
        StringBuilder sb = new StringBuilder();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            if ((packageInfos.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                sb.append(packageInfos.get(i).packageName).append(";");
            }
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Starts fresh when the stored list is null or empty. Calls with "x" then "y" store "x;y;",
     * and repeated names are not filtered.
     */
    public static void recordPackageName(Context context, String packageName) {
        String oldNames = CacheStore.getInstance(context).getString("new_package_name");
        if(oldNames == null || oldNames.length() == 0){
            CacheStore.getInstance(context).putString("new_package_name", packageName + ";");
        }else{
            CacheStore.getInstance(context).putString("new_package_name", oldNames + packageName + ";");
        }
    }
    public static String getRecordedPackages(Context context) {
        return CacheStore.getInstance(context).getString("new_package_name");
    }

    public static void clearRecordedPackages(Context context) {
        CacheStore.getInstance(context).remove("new_package_name");
    }

    public static void saveRequestTime(Context context, Long time) {
        AppPreferences.getInstance(context).putLong("request_time", time);
    }

    /**
     * Returns 0 when no successful request has been saved yet.
     */
    public static Long getRequestTime(Context context) {
        return AppPreferences.getInstance(context).getLong("request_time", 0L);
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static String currentPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * True only when an active network exists, isConnected holds and its state is CONNECTED; a
     * missing ConnectivityManager counts as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isConnected() && mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the package is not installed; RecommendDialog treats that as the referring
     * app being gone.
     */
    public static Drawable loadAppIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Drawable d = null;
        try {
            ApplicationInfo app = packageManager.getApplicationInfo(packageName, 0);
            d = app.loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return d;
    }
}
