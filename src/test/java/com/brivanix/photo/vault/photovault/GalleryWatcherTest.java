/*
 * Tests GalleryService's reaction to new video rows in the media provider. Building the main
 * activity starts the service. Once the activity has stopped, a video inserted with a recent
 * DATE_ADDED raises the static newPhotoCount, shows a floating bubble held in OverlayManager with
 * a round thumbnail from the video's frame, and posts notification 700. Tapping the bubble or the
 * notification opens the main screen, which clears the count, the bubble and the notification. Two
 * more tests cover the age limit and the guard against changes close together. The counter, bubble
 * and notification outlive each test, so setUp and tearDown clear them around every test.
 */
package com.brivanix.photo.vault.photovault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import app.ads.AppPreferences;
import app.ads.StaticState;
import app.ads.FloatWindowView;
import app.ads.OverlayManager;
import app.ads.PromoNotifier;
import com.zhy.http.okhttp.OkHttpUtils;
import standin.MediaStoreProvider;
import standin.PromoServer;

/** Native graphics, so the bubble's thumbnail is a real frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryWatcherTest {
    private final PhotoVaultApplication app = (PhotoVaultApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Reset first so the preference write below lands in the store the app reads.
        StaticState.reset();
        AppPreferences.getInstance(app).putBoolean("finish_start_up", true);
        // The lock and ignoreNewVideos are set by hand since they live on the shared application
        // and a static field.
        app.setLockRequired(false);
        PhotoVaultApplication.ignoreNewVideos = false;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Nothing listens on this port: the promo image check fails without leaving the machine.
        OkHttpUtils.initClient(PromoServer.client(1));
        // A static counter, so the previous test's count would otherwise carry over.
        GalleryService.newPhotoCount = 0;
    }

    @After
    public void tearDown() {
        // The bubble and notification outlive the test's Application, so they are removed here.
        OverlayManager.hideBottom(app);
        PromoNotifier.cancelNotification(app);
    }

    private void addVideo(long ageSeconds) throws Exception {
        // nanoTime keeps each clip's path distinct; the file is empty.
        File clip = new File(Environment.getExternalStorageDirectory(), "clip" + System.nanoTime() + ".mp4");
        new FileOutputStream(clip).close();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, clip.getPath());
        // DATE_ADDED is in seconds, so the age is subtracted from the current time in seconds; 6
        // puts it six seconds back.
        row.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - ageSeconds);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        // Idles so the change notice from the insert reaches the service's observer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Starts the service as the main screen does, then leaves the app and records a video. */
    private void newVideoWhileAway() throws Exception {
        ActivityController<PhotoVaultActivity> main = Robolectric.buildActivity(PhotoVaultActivity.class).setup();
        // Robolectric only records the service start, so the test builds the service from that
        // intent and delivers a start command with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GalleryService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GalleryService.class, started).create().startCommand(0, 1);
        // Pausing and stopping the activity takes the app out of the foreground before the video
        // arrives.
        main.pause().stop();
        addVideo(0);
    }

    private void assertMainScreenClears(Intent intent) {
        assertEquals(PhotoVaultActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity from that intent must clear the count, hide the bubble and cancel
        // every notification.
        Robolectric.buildActivity(PhotoVaultActivity.class, intent).setup();
        assertEquals(0, GalleryService.newPhotoCount);
        assertFalse(OverlayManager.isBottomShown());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    private static Bitmap frame(int color) {
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A solid colour, so pixel (0,0) tells which frame the thumbnail came from.
        frame.eraseColor(color);
        return frame;
    }

    private FloatWindowView bubble() {
        // Read by reflection from OverlayManager's static field.
        return ReflectionHelpers.getStaticField(OverlayManager.class, "bottomView");
    }

    /** Waits for the image loader's worker to put a round frame of that colour in the bubble. */
    private void assertRoundThumbnail(int color) throws InterruptedException {
        ImageView image = (ImageView) bubble().findViewById(R.id.imgv_pic);
        // Up to 250 rounds of 20 ms real sleep plus a looper idle, about 5 s, until the drawable
        // is round and shows the expected colour; the asserts after the loop report what was there
        // if it never is.
        for (int i = 0; i < 250 && !(image.getDrawable() instanceof RoundedBitmapDrawable
                && ((RoundedBitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == color); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RoundedBitmapDrawable thumbnail = (RoundedBitmapDrawable) image.getDrawable();
        assertTrue(thumbnail.isCircular());
        assertEquals(color, thumbnail.getBitmap().getPixel(0, 0));
    }

    @Test
    public void newVideoIsCountedShownAsRoundThumbnailAndNotified() throws Exception {
        String[] recorded = {"first"};
        // Every file descriptor maps to the current recorded[0], so changing that value switches
        // which registered frame the retriever returns; it is an array so the lambda sees the
        // change.
        DataSource.setFileDescriptorTransform((fd, offset) -> recorded[0]);
        // Blue and red frames at time 1 under the keys "first" and "second".
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("first"), 1, frame(Color.BLUE));
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("second"), 1, frame(Color.RED));
        newVideoWhileAway();
        assertEquals(1, GalleryService.newPhotoCount);
        assertTrue(OverlayManager.isBottomShown());
        assertRoundThumbnail(Color.BLUE);
        Notification notification = notifications().getNotification(700);
        assertEquals(app.getString(R.string.more_new_title), shadowOf(notification).getContentTitle());

        // a second video, past the 2 s guard, updates the bubble in place
        FloatWindowView shown = bubble();
        // Real time is slept, 100 ms past the two seconds.
        Thread.sleep(2100);
        recorded[0] = "second";
        addVideo(0);
        assertEquals(2, GalleryService.newPhotoCount);
        // The same view object, so the bubble was updated rather than rebuilt.
        assertSame(shown, bubble());
        assertRoundThumbnail(Color.RED);
    }

    @Test
    public void bubbleTapHidesItAndOpensMainScreen() throws Exception {
        newVideoWhileAway();
        FloatWindowView bubble = bubble();
        // A down and an up at (5, 5), 10 ms apart, make a tap.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(OverlayManager.isBottomShown());
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The "from" extra tells which entry point opened the screen.
        assertEquals("from_new_photo", intent.getStringExtra("from"));
        assertMainScreenClears(intent);
    }

    @Test
    public void notificationTapOpensMainScreen() throws Exception {
        newVideoWhileAway();
        // Sends the notification's PendingIntent as a tap on it would.
        notifications().getNotification(700).contentIntent.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PromoNotifier.TAG, intent.getStringExtra("from"));
        assertMainScreenClears(intent);
    }

    @Test
    public void videoAddedFiveSecondsAgoOrMoreIsNotReported() throws Exception {
        // Only created, not started; creating it is enough for it to see the insert.
        Robolectric.buildService(GalleryService.class).create();
        // Six seconds old, past the limit, so nothing is counted or shown.
        addVideo(6);
        assertEquals(0, GalleryService.newPhotoCount);
        assertFalse(OverlayManager.isBottomShown());
    }

    @Test
    public void changeWithinTwoSecondsOfTheLastIsSkipped() throws Exception {
        Robolectric.buildService(GalleryService.class).create();
        addVideo(0);
        // An immediate second insert falls within two seconds of the first and is not counted.
        addVideo(0);
        assertEquals(1, GalleryService.newPhotoCount);
    }
}
