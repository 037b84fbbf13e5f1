/*
 * Base for the vault screen tests: before each test it clears the app's static state, marks
 * start-up as finished and registers MediaStoreProvider under the "media" authority, so media
 * queries and inserts land in it. Tests plant vault files with lockPicture before calling
 * openMain, which builds the main activity into the shared main field. tab and files read from
 * that activity, so they need openMain first. The await, click, idle and confirm steps advance the
 * main looper by hand, since posted work runs only when a test idles it.
 */
package app.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivanix.photo.vault.photovault.PhotoVaultApplication;
import com.brivanix.photo.vault.photovault.R;
import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.MediaStoreProvider;

/** Set-up and steps shared by the vault screen tests: the app past its wizard and lock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class VaultFixture {
    protected final PhotoVaultApplication app = (PhotoVaultApplication) RuntimeEnvironment.getApplication();
    protected final File ext = Environment.getExternalStorageDirectory();
    /**
     * Null until openMain; a second openMain replaces it with a freshly built activity.
     */
    protected PhotoVaultActivity main;

    @Before
    public void setUp() {
        // Must come before the preference write: reset drops the stored preference instance, so
        // writing first would put the flag in a store the app no longer reads.
        StaticState.reset();
        AppPreferences.getInstance(app).putBoolean("finish_start_up", true);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    protected static File writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A picture locked from original, last modified at the given time; returns the vault file. */
    protected File lockPicture(File original, long modified) throws Exception {
        // Only the vault copy is written, never the original; its name encodes the original's full
        // path, and its modified time sets its place in the list.
        File file = writePng(new File(VaultFiles.getVaultDir(app), VaultFiles.encodePath(original.getPath())));
        file.setLastModified(modified);
        return file;
    }

    /** Lets background tasks and the main looper run until done holds. */
    protected static void await(BooleanSupplier done) throws Exception {
        // At most 300 rounds, each sleeping 10 ms of real time for worker threads and advancing
        // the looper 20 ms, so a condition gets about 3 s real and 6 s looper time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more after the loop so a condition never met fails the test.
        assertTrue(done.getAsBoolean());
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static void confirm() {
        // Presses the positive button of the most recent dialog, which must be a support
        // AlertDialog.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    protected int mediaRows(Uri table, File file) {
        // Counts the rows of the given media table whose _data column equals the file's path
        // exactly.
        try (Cursor c = app.getContentResolver().query(table, null, "_data=?", new String[]{file.getPath()}, null)) {
            return c.getCount();
        }
    }

    protected void openMain() {
        app.setLockRequired(false);
        main = Robolectric.buildActivity(PhotoVaultActivity.class).setup().get();
    }

    protected View tab(int index) {
        return main.fragments.get(index).getView();
    }

    protected FileAdapter files() {
        return (FileAdapter) ((RecyclerView) tab(0).findViewById(R.id.child_grid)).getAdapter();
    }
}
