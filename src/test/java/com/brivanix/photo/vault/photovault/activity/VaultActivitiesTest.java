/*
 * Robolectric tests that open the main screen, the gallery import screens and the settings from
 * the intents the app itself starts, using the fixture's app, its ext folder and its helpers. The
 * import test seeds the media store with image rows. It then follows the intents from the main
 * screen to the folder list and on to one folder's grid, and afterwards hands each result back up
 * the chain. The settings test checks each switch by triggering the behaviour it controls and
 * watching the result.
 */
package com.brivanix.photo.vault.photovault.activity;

import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.GalleryService;
import com.brivanix.photo.vault.photovault.PhotoVaultApplication;
import com.brivanix.photo.vault.photovault.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import app.ads.GalleryVideoObserver;
import app.ads.OverlayManager;
import app.ads.PromoNotifier;
import app.ads.VaultFiles;
import app.ads.VaultFixture;

/** The main screen, adding from the gallery and the settings, each started as the user does. */
public class VaultActivitiesTest extends VaultFixture {

    /**
     * Reads the R.id.name text of one row of a folder list.
     */
    private static String text(View view) {
        return ((TextView) view.findViewById(R.id.name)).getText().toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void mainScreenShowsTwoTabsClearsTheNewVideoSignsAndLeavesThroughTheAd() throws Exception {
        // Before the main screen opens, a notification, a bottom overlay and a new-photo count of
        // 3 are all set up, and the lock is turned off so that the screen opens without one.
        PromoNotifier.showNotification(app);
        OverlayManager.showBottom(app, writePng(new File(ext, "clip.png")).getPath());
        GalleryService.newPhotoCount = 3;
        app.setLockRequired(false);
        PhotoVaultActivity main = Robolectric.buildActivity(PhotoVaultActivity.class,
                new Intent(app, PhotoVaultActivity.class).putExtra("from", PromoNotifier.TAG)).setup().get();

        TabLayout tabs = (TabLayout) main.findViewById(R.id.id_tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Vault", tabs.getTabAt(0).getText());
        assertEquals("Recent", tabs.getTabAt(1).getText());
        // When opened from the notification, the main screen selects the second tab, Recent, and
        // clears the notification, the overlay and the count.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.id_viewpager)).getCurrentItem());
        assertEquals(0, shadowOf(notifications()).size());
        assertFalse(OverlayManager.isBottomShown());
        assertEquals(0, GalleryService.newPhotoCount);

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void addLocksImagesOfAGalleryFolderIntoTheVault() throws Exception {
        // Three images in two folders, with DATE_ADDED values of 100, 99 and 98.
        File[] images = {new File(ext, "DCIM/Camera/a.png"), new File(ext, "DCIM/Camera/b.png"), new File(ext, "Pictures/c.png")};
        for (int i = 0; i < images.length; i++) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, writePng(images[i]).getPath());
            row.put(MediaStore.Images.Media.DATE_ADDED, 100 - i);
            app.getContentResolver().insert(EXTERNAL_CONTENT_URI, row);
        }
        openMain();
        tab(0).findViewById(R.id.add).performClick();
        Intent toGallery = shadowOf(main).getNextStartedActivityForResult().intent;
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, toGallery).setup().get();
        ListView folders = (ListView) gallery.findViewById(R.id.gallery_list);
        // Folders load off the main thread, so await polls until both rows are laid out.
        await(() -> folders.getChildCount() == 2);
        assertEquals("Camera (2)", text(folders.getChildAt(0)));
        assertEquals("Pictures (1)", text(folders.getChildAt(1)));

        folders.performItemClick(null, 0, 0);
        Intent toList = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals("Camera", toList.getStringExtra("toolbar_name"));
        ListImageActivity list = Robolectric.buildActivity(ListImageActivity.class, toList).setup().get();
        assertEquals("Camera (2)", list.getSupportActionBar().getTitle());
        GridView grid = (GridView) list.findViewById(R.id.child_grid);
        // Select all is clicked twice before item 1 is picked, and the checks below show that only
        // b.png was locked, so the second click leaves nothing selected.
        click(list.findViewById(R.id.select_all));
        click(list.findViewById(R.id.select_all));
        grid.performItemClick(null, 1, 1);
        click(list.findViewById(R.id.lock));
        await(() -> "Camera (1)".equals(list.getSupportActionBar().getTitle()));
        // The locked image is moved into the vault under its encoded path, its original is deleted
        // and its media row is removed, while a.png keeps its row.
        assertTrue(new File(VaultFiles.getVaultDir(app), VaultFiles.encodePath(images[1].getPath())).exists());
        assertFalse(images[1].exists());
        assertEquals(0, mediaRows(EXTERNAL_CONTENT_URI, images[1]));
        assertEquals(1, mediaRows(EXTERNAL_CONTENT_URI, images[0]));

        // Passing the results back makes the gallery refresh its counts and return RESULT_OK, and
        // the main screen's vault tab then shows the one file.
        shadowOf(gallery).receiveResult(toList, Activity.RESULT_OK, null);
        await(() -> "Camera (1)".equals(text(folders.getChildAt(0))));
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        shadowOf(main).receiveResult(toGallery, Activity.RESULT_OK, null);
        await(() -> files().getItemCount() == 1);
    }

    @Test
    public void settingSwitchesStartOnAndTurnOffTheVideoPromptAndTheSound() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchCompat prompt = (SwitchCompat) settings.findViewById(R.id.switch_gallery_dialog);
        SwitchCompat sound = (SwitchCompat) settings.findViewById(R.id.switch_notification_sound);
        // Both switches start on, and each click turns off the behaviour that the matching check
        // below detects.
        assertTrue(prompt.isChecked() && sound.isChecked());
        assertTrue(newVideoReported() && notificationSounds());

        prompt.performClick();
        sound.performClick();
        assertFalse(newVideoReported() || notificationSounds());
    }

    /** Whether GalleryVideoObserver hands on a video added just now. */
    private boolean newVideoReported() {
        // Cleared so that only the setting decides whether the new video is reported.
        PhotoVaultApplication.ignoreNewVideos = false;
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, new File(ext, "new.mp4").getPath());
        row.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        Handler handler = new Handler(Looper.getMainLooper());
        // onChange is called directly; a report shows up as message 123 on the handler, which is
        // then removed so that the next check starts clean.
        new GalleryVideoObserver(app, handler).onChange(false);
        boolean reported = handler.hasMessages(123);
        handler.removeMessages(123);
        return reported;
    }

    private boolean notificationSounds() {
        PromoNotifier.cancelNotification(app);
        PromoNotifier.showNotification(app);
        // Reads the notification that PromoNotifier.showNotification posted under id 700.
        Notification shown = shadowOf(notifications()).getNotification(700);
        PromoNotifier.cancelNotification(app);
        return (shown.defaults & Notification.DEFAULT_SOUND) != 0;
    }
}
