/*
 * Covers the recommendation promo flow against a local PromoServer whose OkHttpClient is installed
 * into OkHttpUtils. Package-install broadcasts record package names and start GalleryService once
 * the request interval has passed; the service asks the server for a recommendation and pushes the
 * answer onto AdManager's entity stack; the main screen pops entries into a RecommendDialog whose
 * buttons open store pages. Other tests cover the images zip download and unzip, ETag checks,
 * limits from the config and CacheStore expiry. setUp resets static state and the entity stack
 * before every test, and waitHttp and waitFor bridge the HTTP worker threads and the main looper.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.GalleryService;
import com.brivanix.photo.vault.photovault.PhotoVaultApplication;
import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;
import com.brivanix.photo.vault.photovault.recommend.PackageAddReceiver;
import com.brivanix.photo.vault.photovault.recommend.RecommendEntity;
import com.brivanix.video.vault.two.R;
import com.zhy.http.okhttp.OkHttpUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import standin.MediaStoreProvider;
import standin.PromoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PromoServer server;
    private OkHttpClient client;

    @Before
    public void setUp() throws Exception {
        server = new PromoServer();
        client = server.client();
        // All requests go through the server's client, so they reach the local server and waitHttp
        // can watch this client's dispatcher.
        OkHttpUtils.initClient(client);
        StaticState.reset();
        AdManager.initEntityStack(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void installStartsRequestOnlyAfterInterval() {
        // An interval of 60 seconds: the last request was 61 seconds ago, so the first install
        // starts GalleryService.
        CacheStore.getInstance(app).put(PromoUtils.installLimitKey, "60", 28800); // seconds
        AdManager.saveRequestTime(app, System.currentTimeMillis() - 61 * 1000L);
        added("com.example.game", false);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GalleryService.class.getName(), started.getComponent().getClassName());
        // The "from" extra names the receiver class that started the service.
        assertEquals(PackageAddReceiver.className, started.getStringExtra("from"));

        AdManager.saveRequestTime(app, System.currentTimeMillis() - 59 * 1000L);
        added("com.example.chat", false);
        // At 59 seconds no service starts; the replacing update is not recorded either, while the
        // chat install still is.
        added("com.example.update", true);
        assertNull(shadowOf(app).getNextStartedService());
        // Recorded names are joined with a trailing semicolon after each.
        assertEquals("com.example.game;com.example.chat;", AdManager.getRecordedPackages(app));
    }

    @Test
    public void serviceRequestsRecommendationForPostedPackages() throws Exception {
        install("com.example.installed");
        server.setCatalogue("com.example.installed", "com.example.promoted");
        AdManager.recordPackageName(app, "com.example.game");
        long before = System.currentTimeMillis();
        Robolectric.buildService(GalleryService.class, new Intent(app, GalleryService.class)
                .putExtra("from", PackageAddReceiver.className)).create().startCommand(0, 1);
        waitHttp();

        RecommendEntity entity = AdManager.popEntity(app);
        assertEquals("com.example.game", entity.getRef_package_name());
        assertEquals("com.example.promoted", entity.getPackage_name());
        assertEquals("com.example.promoted.png", entity.getImage_version_id());
        assertTrue(AdManager.getRequestTime(app) >= before);
        // A successful answer stores a new request time and clears the recorded packages.
        assertNull(AdManager.getRecordedPackages(app));
    }

    @Test
    public void emptyAnswerOrErrorPushesNothingAndClearsPackages() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("package_name", app.getPackageName());
        params.put("new_packages", "com.example.game;");
        params.put("installed_packages", "com.example.game;");
        AdManager.recordPackageName(app, "com.example.game");
        AdManager.saveRequestTime(app, 0L);
        AdManager.requestRecommend(app, params); // empty catalogue: "{}"
        waitHttp();
        // Even an empty answer counts as success: the request time is set and the packages are
        // cleared.
        assertTrue(AdManager.getRequestTime(app) > 0);
        assertNull(AdManager.getRecordedPackages(app));

        AdManager.recordPackageName(app, "com.example.chat");
        AdManager.saveRequestTime(app, 0L);
        // With the server stopped the request fails: the request time stays 0, the packages are
        // still cleared and nothing is pushed.
        server.stop();
        AdManager.requestRecommend(app, params);
        waitHttp();
        assertEquals(0L, (long) AdManager.getRequestTime(app));
        assertNull(AdManager.getRecordedPackages(app));
        assertNull(AdManager.popEntity(app));

        // Too few params: no request is sent, so nothing fails and the packages stay recorded.
        params.remove("installed_packages");
        AdManager.recordPackageName(app, "com.example.chat");
        AdManager.requestRecommend(app, params);
        waitHttp();
        assertEquals("com.example.chat;", AdManager.getRecordedPackages(app));
    }

    @Test
    public void stackPopsNewestFirstAndNullWhenEmpty() {
        AdManager.pushEntity(app, entity("a"));
        AdManager.pushEntity(app, entity("b"));
        // The stack pops last in, first out, and returns null once empty.
        assertEquals("b", AdManager.popEntity(app).getPackage_name());
        assertEquals("a", AdManager.popEntity(app).getPackage_name());
        assertNull(AdManager.popEntity(app));
    }

    @Test
    public void mainScreenShowsRecommendationAndOkOpensStorePage() throws Exception {
        install("com.example.game");
        writeImage("promo.png");
        // promo.png is already in the images directory, while the URL points at port 1, where
        // nothing is served.
        AdManager.pushEntity(app, new RecommendEntity("com.example.game", "http://127.0.0.1:1/none.png",
                "com.example.promoted", "Try it", "promo.png"));

        RecommendDialog dialog = startMainScreen().recommendDialog;
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ref_layout).getVisibility());
        assertEquals("Try it", ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();
        // Here com.android.vending is not installed and OK starts an http store link that carries
        // the referrer.
        assertEquals("http://play.google.com/store/apps/details?id=com.example.promoted&referrer=utm_source%3DVideoLock_stack3",
                shadowOf(app).getNextStartedActivity().getDataString());
        // The OK button also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void imageMissingFromZipLoadsFromUrlAndTapOpensStoreApp() throws Exception {
        install("com.example.game");
        install("com.android.vending");
        // The images directory does not hold promo.png yet, since no service has unzipped it, so
        // the dialog's image comes from the server's /images/promo.png.
        server.setImagesZip(zip("promo.png"));
        AdManager.pushEntity(app, new RecommendEntity("com.example.game",
                "http://127.0.0.1:" + server.port() + "/images/promo.png", "com.example.promoted", "Try it", "promo.png"));

        startMainScreen();
        // The dialog appears only after the image loads from the URL, so the test polls for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.imgv_ad).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getDataString().startsWith("market://details?id=com.example.promoted"));
    }

    @Test
    public void dialogSkipsNoDataInstalledAndMissingIconThenShowsNextUntilCancel() throws Exception {
        // With an empty stack no dialog is shown.
        assertFalse(startMainScreen().recommendDialog.isShowing());

        install("com.example.game");
        install("com.example.owned");
        AdManager.pushEntity(app, new RecommendEntity("com.example.game", "http://x/a.png", "com.example.good", "Good", "a.png"));
        AdManager.pushEntity(app, new RecommendEntity("com.example.gone", "http://x/b.png", "com.example.other", "Gone", "b.png"));
        // Popped newest first: Owned targets an installed package, and Gone has an uninstalled ref
        // package and no b.png; both are passed over for Good, whose a.png exists.
        AdManager.pushEntity(app, new RecommendEntity("com.example.game", "http://x/c.png", "com.example.owned", "Owned", "c.png"));
        writeImage("a.png");
        RecommendDialog dialog = startMainScreen().recommendDialog;
        assertTrue(dialog.isShowing());
        assertEquals("Good", ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
        // Showing the dialog used up all three entries.
        assertNull(AdManager.popEntity(app));
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void serviceDownloadsAndUnzipsImagesSkippingParentEntries() throws Exception {
        // "../evil.png" would resolve outside the images directory, while "sub/deep.png" is a
        // nested entry that is kept.
        server.setImagesZip(zip("../evil.png", "sub/deep.png", "promo.png"));
        // Creating the service is enough to start the download and unzip.
        Robolectric.buildService(GalleryService.class).create();
        File promo = new File(PromoUtils.getImagesDir(app), "promo.png");
        waitFor(promo::exists);
        assertTrue(new File(PromoUtils.getImagesDir(app), "sub/deep.png").isFile());
        assertTrue(new File(PromoUtils.getImagesZipPath(app)).isFile());
        try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
            // The whole files directory is searched, so evil.png was not written one level up
            // either.
            assertFalse(files.anyMatch(p -> p.endsWith("evil.png")));
        }
    }

    @Test
    public void imageCheckAsksForDownloadWhenEtagDiffersOrZipMissing() throws Exception {
        final List<Integer> asked = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message's what is recorded in arrival order.
                asked.add(msg.what);
            }
        };
        server.setImagesZip(zip("a.png"));
        AdManager.checkImageUpdate(app, handler);
        waitHttp();
        String etag = CacheStore.getInstance(app).getString("ad_res_etag");
        // The ETag stored by the first call matches, but images.zip is still missing, so a
        // download is asked for again.
        AdManager.checkImageUpdate(app, handler); // same ETag, no images.zip yet
        waitHttp();
        new File(PromoUtils.getResFile(app)).mkdirs();
        // An empty file at the zip path is enough: the third check sends no message, giving only
        // two entries.
        new File(PromoUtils.getImagesZipPath(app)).createNewFile();
        AdManager.checkImageUpdate(app, handler); // same ETag, zip present
        waitHttp();
        assertEquals("[132, 132]", asked.toString());

        server.setImagesZip(zip("b.png"));
        // A zip with different content gets a new ETag, so a download is asked for and the stored
        // ETag is replaced.
        AdManager.checkImageUpdate(app, handler);
        waitHttp();
        assertEquals("[132, 132, 132]", asked.toString());
        assertFalse(etag.equals(CacheStore.getInstance(app).getString("ad_res_etag")));
    }

    @Test
    public void limitsFallBackUntilConfigLoads() throws Exception {
        server.setLimits(5, 90);
        // Until the config answer arrives, the fallback 3 is returned; after waitHttp the server's
        // 5 and 90 apply.
        assertEquals(3, PromoNotifier.getNewVideoLimit(app));
        waitHttp();
        assertEquals(5, PromoNotifier.getNewVideoLimit(app));
        assertEquals(90, PromoNotifier.getNewInstallLimit(app));
    }

    @Test
    public void cachedValueExpires() throws Exception {
        // A lifetime of 1 second; the 1100 ms sleep goes past it.
        CacheStore.getInstance(app).put("k", "v", 1);
        assertEquals("v", CacheStore.getInstance(app).get("k"));
        Thread.sleep(1100);
        assertNull(CacheStore.getInstance(app).get("k"));
    }

    /** Robolectric registers the manifest's receivers by action only, so the one for PACKAGE_ADDED is called directly. */
    private void added(String pkg, boolean replacing) {
        // The package: data URI carries the installed name and EXTRA_REPLACING marks an update.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing);
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            receiver.onReceive(app, intent);
        }
    }

    private PhotoVaultActivity startMainScreen() {
        // Registers MediaStoreProvider under the "media" authority for the main screen's queries.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AppPreferences.getInstance(app).putBoolean("finish_start_up", true);
        ((PhotoVaultApplication) app).setLockRequired(false);
        PhotoVaultActivity activity = Robolectric.buildActivity(PhotoVaultActivity.class).setup().get();
        // Runs posted work, such as showing the recommendation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void writeImage(String name) throws Exception {
        new File(PromoUtils.getImagesDir(app)).mkdirs();
        FileOutputStream out = new FileOutputStream(new File(PromoUtils.getImagesDir(app), name));
        // A blank 8 by 8 PNG; the tests only need a decodable file.
        out.write(png());
        out.close();
    }

    private static RecommendEntity entity(String pkg) {
        // Only the package name varies; the stack test reads nothing else.
        return new RecommendEntity("ref", "http://x/i.png", pkg, "text", "i.png");
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String name : names) {
            zip.putNextEntry(new ZipEntry(name));
            // Every entry holds the same 8 by 8 PNG.
            zip.write(png());
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** Waits for the HTTP worker (and the requests its callbacks start), then runs the posted callbacks. */
    private void waitHttp() throws InterruptedException {
        // Callbacks run by idle() may start more requests, so the loop repeats until none are
        // running after an idle.
        do {
            while (client.dispatcher().runningCallsCount() > 0) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (client.dispatcher().runningCallsCount() > 0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, running main-looper work on each round.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
