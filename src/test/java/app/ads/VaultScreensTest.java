/*
 * Drives the main screen end to end: each test plants pictures in the vault, opens the main
 * activity, polls until the list rows are bound, then acts through the toolbar menu, the tab's
 * buttons and confirmation dialogs. It checks both the screens and the files on disk and in the
 * media tables. The viewer test feeds synthesized multi-touch events into the pager, and
 * gesturesReachTheListener feeds the same events straight to a gesture handler. touch keeps the
 * gesture's start time and the first pointer id in static fields, so every gesture must begin with
 * ACTION_DOWN, and firstId must be back at 0 when a gesture ends.
 */
package app.ads;

import static android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.R;
import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;
import com.brivanix.photo.vault.photovault.activity.SettingActivity;
import com.brivanix.photo.vault.photovault.activity.ShowImageActivity;
import com.brivanix.photo.vault.photovault.entity.FileInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The vault list, viewer and recent tab as reached from the main screen, and their rules. */
public class VaultScreensTest extends VaultFixture {
    /**
     * Pointer index 1 placed in the action's pointer-index bits, so ACTION_POINTER_DOWN |
     * SECOND_POINTER reports that the finger at index 1 went down or up.
     */
    private static final int SECOND_POINTER = 1 << ACTION_POINTER_INDEX_SHIFT;
    /**
     * Set by each ACTION_DOWN and reused as the down time of every later event in that gesture.
     */
    private static long downTime;
    /**
     * Id given to the pointer at index 0; the next pointers get firstId + 1 and so on.
     */
    private static int firstId;

    /**
     * Null while the row has no bound view holder, so await conditions can poll it before layout.
     */
    private View row(int i) {
        RecyclerView.ViewHolder holder = ((RecyclerView) tab(0).findViewById(R.id.child_grid)).findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    private String name(int i) {
        return ((TextView) row(i).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Fires the toolbar menu item as if chosen, then idles so work its handler posts can run.
     */
    private void menu(int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void vaultListShowsFilesNewestFirstAndTheNoticeStaysHiddenOnceTapped() throws Exception {
        // Modified at 1,000,000 ms and 2,000,000 ms, so new.png, the later one, must be row 0.
        lockPicture(new File(ext, "DCIM/old.png"), 1_000_000L);
        lockPicture(new File(ext, "DCIM/new.png"), 2_000_000L);
        openMain();
        // Waits until the second row exists and its thumbnail has loaded, which happens off the
        // main thread.
        await(() -> row(1) != null && ((ImageView) row(1).findViewById(R.id.thumb)).getDrawable() != null);
        assertEquals(Arrays.asList("new.png", "old.png"), Arrays.asList(name(0), name(1)));

        click(tab(0).findViewById(R.id.imgv_display));
        assertEquals(View.GONE, tab(0).findViewById(R.id.display_layout).getVisibility());
        // A freshly built main activity must still keep the notice hidden, so the tap's effect
        // outlives the activity.
        openMain();
        assertEquals(View.GONE, tab(0).findViewById(R.id.display_layout).getVisibility());

        menu(R.id.action_setting);
        // The intent is read from the activity's shadow; SettingActivity is not launched.
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editModeSelectsAllDeletesAndUnlocks() throws Exception {
        File b = new File(ext, "DCIM/b.png");
        // b's folder exists, so unlocking it has a place to go; c's folder Gone is never created.
        b.getParentFile().mkdirs();
        // Times of 3, 2 and 1 million ms order the list as a, b, c.
        File lockedA = lockPicture(new File(ext, "DCIM/a.png"), 3000_000L);
        File lockedB = lockPicture(b, 2000_000L);
        File c = new File(ext, "Gone/c.png");
        File lockedC = lockPicture(c, 1000_000L);
        openMain();
        await(() -> row(2) != null);
        View add = tab(0).findViewById(R.id.add);

        menu(R.id.action_edit);
        // Edit mode shows the tick boxes and the edit bar and hides the add button.
        await(() -> row(0) != null && row(0).findViewById(R.id.check).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tab(0).findViewById(R.id.toolbar_menu_container).getVisibility());
        assertNotEquals(View.VISIBLE, add.getVisibility());

        // Select all toggles; a row unticked since makes the next tap select all again.
        View selectAll = tab(0).findViewById(R.id.select_all);
        click(selectAll);
        assertEquals(Arrays.asList(0, 1, 2), files().getSelectedPositions());
        // Unticks row 0, leaving rows 1 and 2 selected; select all then picks all three rather
        // than clearing.
        click(row(0));
        click(selectAll);
        assertEquals(Arrays.asList(0, 1, 2), files().getSelectedPositions());
        click(selectAll);
        assertTrue(files().getSelectedPositions().isEmpty());

        // Delete asks, then deletes the selected row; a stale position past the end is skipped.
        click(row(0));
        // Marks position 7, beyond the three rows; delete must ignore it and remove only row 0.
        files().getSelectionMap().put(7, true);
        click(tab(0).findViewById(R.id.delete));
        confirm();
        await(() -> files().getItemCount() == 2);
        assertFalse(lockedA.exists());
        assertTrue(lockedB.exists());
        // The add button back in view shows that edit mode ended after the task.
        assertEquals(View.VISIBLE, add.getVisibility());

        // Unlock asks, then moves the file back to its path and adds its media row.
        menu(R.id.action_edit);
        // After the delete, row 0 is b.
        click(row(0));
        click(tab(0).findViewById(R.id.unlock));
        confirm();
        await(() -> files().getItemCount() == 1);
        assertTrue(b.exists());
        assertFalse(lockedB.exists());
        // Exactly one row for b's path in the video media table after the unlock.
        assertEquals(1, mediaRows(EXTERNAL_CONTENT_URI, b));

        // A file whose original folder is gone stays in the vault and in the list.
        menu(R.id.action_edit);
        click(row(0));
        click(tab(0).findViewById(R.id.unlock));
        confirm();
        // Polls on the add button, since the list count does not change in this case.
        await(() -> add.getVisibility() == View.VISIBLE);
        assertTrue(lockedC.exists());
        assertEquals(1, files().getItemCount());
        assertEquals(0, mediaRows(EXTERNAL_CONTENT_URI, c));
    }

    /**
     * Reads the x translation out of the 3×3 image matrix.
     */
    private static float transX(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    /** An event at time t (ms after the gesture began) with one x,y pair per finger. */
    private static MotionEvent touch(long t, int action, float... xy) {
        // Each event's time is downTime + t, so a gesture relies on its ACTION_DOWN coming first.
        if (action == ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // One PointerProperties and one PointerCoords for each x,y pair.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = firstId + i;
            ids[i].toolType = TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags; only pointers, positions and times vary.
        return MotionEvent.obtain(downTime, downTime + t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on a line through (cx, cy), spreading from span 100 to 300. */
    private static void pinch(View view, float cx, float cy) {
        // Fingers start at cx − 50 and cx + 50, a span of 100; each of the five moves pushes both
        // out by 20 px, reaching cx ± 150, a span of 300, at 110 ms.
        view.dispatchTouchEvent(touch(0, ACTION_DOWN, cx - 50, cy));
        view.dispatchTouchEvent(touch(10, ACTION_POINTER_DOWN | SECOND_POINTER, cx - 50, cy, cx + 50, cy));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(touch(10 + 20 * i, ACTION_MOVE, cx - 50 - 20 * i, cy, cx + 50 + 20 * i, cy));
        }
        // The second finger lifts before the first, both at the final spread.
        view.dispatchTouchEvent(touch(130, ACTION_POINTER_UP | SECOND_POINTER, cx - 150, cy, cx + 150, cy));
        view.dispatchTouchEvent(touch(140, ACTION_UP, cx - 150, cy));
    }

    /** One finger from x moving left by step px every ms milliseconds, five times. */
    private static void drag(View view, float x, float y, float step, long ms) {
        // Moves go to x − step·i at ms·i: with step 10 and ms 1000 that is 50 px left over 5 s,
        // with step −8 and ms 5 it is 40 px right in 25 ms.
        view.dispatchTouchEvent(touch(0, ACTION_DOWN, x, y));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(touch(ms * i, ACTION_MOVE, x - step * i, y));
        }
        // Lifted 1 ms after the last move, at the same position.
        view.dispatchTouchEvent(touch(ms * 5 + 1, ACTION_UP, x - step * 5, y));
    }

    @Test
    public void viewerOpensTheTappedFileZoomsPansFlingsAndDeletesIt() throws Exception {
        File[] locked = new File[3];
        for (int i = 0; i < 3; i++) {
            // p0 is newest at 3,000,000 ms, so rows run p0, p1, p2 and row 1 is p1.
            locked[i] = lockPicture(new File(ext, "DCIM/p" + i + ".png"), (3 - i) * 1000_000L);
        }
        openMain();
        await(() -> row(2) != null);
        click(row(1));
        // Tapping a row starts the viewer for a result; that intent is used to build the viewer by
        // hand.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ShowImageActivity viewer = Robolectric.buildActivity(ShowImageActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager holds all three files and opens on the tapped one.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2, false);

        PhotoPagerAdapter.ZoomView page = null;
        // ViewPager's child order does not follow page order, so the shown page is the child whose
        // left edge sits at the current scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = (PhotoPagerAdapter.ZoomView) pager.getChildAt(i);
            }
        }
        // A final copy for the lambdas below.
        final ImageView shown = page;
        await(() -> shown.getDrawable() != null);
        float fit = page.scale();
        float cx = pager.getWidth() / 2f;
        float cy = pager.getHeight() / 2f;
        pinch(pager, cx, cy);
        // The pinch spreads from 100 to 300 px, so the page scale must pass 1.5 times the fitted
        // scale.
        assertTrue(page.scale() > fit * 1.5);
        float x = transX(page);
        drag(pager, cx, cy, 10, 1000);
        // The slow 50 px drag to the left moves the zoomed image by 50 px, within 1 px.
        assertEquals(x - 50, transX(page), 1f);
        drag(pager, cx, cy, -8, 5);
        float afterDrag = transX(page);
        // After the fast drag to the right is released, the translation keeps growing by more than
        // 10 px, so a fling carries on, and the pager stays on page 2.
        await(() -> transX(shown) > afterDrag + 10);
        assertEquals(2, pager.getCurrentItem());

        click(viewer.findViewById(R.id.delete));
        confirm();
        assertTrue(viewer.isFinishing());
        // Hands the viewer's result to the main activity as the system would, with the same
        // intent.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        await(() -> files().getItemCount() == 2);
        assertFalse(locked[2].exists());
        assertTrue(locked[0].exists() && locked[1].exists());

        // The same delete handed back again finds no row to select, and removes none.
        main.fragments.get(0).onActivityResult(111, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, files().getItemCount());
    }

    private static boolean noDialogShowing() {
        // True when no dialog shown so far is still on screen.
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    @Test
    public void loadsHandTheirListsOverOnTheMainThreadAndCloseTheirOwnDialogs() throws Exception {
        openMain();
        // Waits for the loading dialogs of both tabs to close.
        await(VaultScreensTest::noDialogShowing);
        VaultHomeFragment home = (VaultHomeFragment) main.fragments.get(0);
        RecentFilesFragment recent = (RecentFilesFragment) main.fragments.get(1);
        FileAdapter recentFiles = (FileAdapter) ((RecyclerView) tab(1).findViewById(R.id.child_grid)).getAdapter();
        List<FileInfo> vaultList = files().getFiles();
        List<FileInfo> recentList = recentFiles.getFiles();
        lockPicture(new File(ext, "DCIM/late.png"), 1000_000L);
        // doInBackground runs on the test thread here, and the adapters' lists must stay the same
        // objects, so the background step does not put its result into them.
        new VaultHomeFragment.LoadTask(home).doInBackground();
        new RecentFilesFragment.LoadFilesTask(recent).doInBackground();
        assertSame(vaultList, files().getFiles());
        assertSame(recentList, recentFiles.getFiles());

        // Two reloads in a row; each must close the dialog it opened, so none is left showing.
        recent.reload();
        recent.reload();
        await(VaultScreensTest::noDialogShowing);
    }

    @Test
    public void tasksEndingAfterTheUserLeftTouchNoScreen() {
        app.setLockRequired(false);
        ActivityController<PhotoVaultActivity> left = Robolectric.buildActivity(PhotoVaultActivity.class).setup();
        VaultHomeFragment home = (VaultHomeFragment) left.get().fragments.get(0);
        // The activity is destroyed before the tasks finish.
        left.pause().stop().destroy();
        // Late results, given empty lists, must not reach the screen that is gone; the fragment is
        // detached, with no activity.
        new VaultHomeFragment.DeleteTask(home).onPostExecute(Collections.<FileInfo>emptyList());
        new VaultHomeFragment.UnlockTask(home).onPostExecute(Collections.<FileInfo>emptyList());
        assertNull(home.getActivity());
    }

    @Test
    public void recentTabLocksVideosOfTheLastSevenDays() throws Exception {
        // The .mp4 files hold PNG data; only their media rows matter here.
        File fresh = writePng(new File(ext, "Movies/fresh.mp4"));
        File old = writePng(new File(ext, "Movies/old.mp4"));
        for (File f : new File[]{fresh, old}) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Video.Media.DATA, f.getPath());
            // Taken six days ago for fresh and eight for old, so only fresh falls within the seven
            // days.
            row.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis() - (f == fresh ? 6 : 8) * 86400_000L);
            app.getContentResolver().insert(EXTERNAL_CONTENT_URI, row);
        }
        openMain();
        RecyclerView recent = (RecyclerView) tab(1).findViewById(R.id.child_grid);
        await(() -> recent.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals("fresh.mp4", ((TextView) recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText());

        click(tab(1).findViewById(R.id.select_all));
        // Selecting all and locking moves fresh out of the recent list and into the vault list.
        click(tab(1).findViewById(R.id.lock));
        await(() -> recent.getAdapter().getItemCount() == 0 && files().getItemCount() == 1);
        assertTrue(new File(VaultFiles.getVaultDir(app), VaultFiles.encodePath(fresh.getPath())).exists());
        // Locking removes fresh's media row; old's row is left.
        assertEquals(0, mediaRows(EXTERNAL_CONTENT_URI, fresh));
        assertEquals(1, mediaRows(EXTERNAL_CONTENT_URI, old));
    }

    @Test
    public void vaultNameEncodesTheOriginalPath() {
        String path = new File(ext, "DCIM/Camera/IMG 1.png").getPath();
        String name = VaultFiles.encodePath(path);
        // The first path contains a space; if its name has no '%', numbered paths are tried until
        // one does, so the round trip is checked on a name with escapes.
        for (int i = 0; !name.contains("%"); i++) {
            name = VaultFiles.encodePath(path = new File(ext, "DCIM/" + i + ".png").getPath());
        }
        // The name starts with a dot and holds no slash, so it is a single entry in the vault
        // folder.
        assertTrue(name.startsWith(".") && !name.contains("/"));
        assertEquals(path, VaultFiles.decodePath(name));
        assertEquals(new File(path).getName(), VaultFiles.getFileName(name));
    }

    @Test
    public void gesturesReachTheListener() {
        final List<String> got = new ArrayList<>();
        final GestureHandler handler = GestureHandlerFactory.create(app, new TransformListener() {
            public void onPan(float dx, float dy) {
                got.add("pan " + Math.round(dx));
            }

            public void onScale(float scale, float focusX, float focusY) {
                // Only a growing scale centred on x 200, the pinch centre, counts as zoom in.
                got.add(scale > 1 && focusX == 200 ? "zoom in" : "scale " + scale);
            }

            public void onScroll(float x1, float y1, float x2, float y2) {
                got.add("fling " + (x2 < 0 ? "left" : "right"));
            }
        });
        // dispatchTouchEvent reaches onTouchEvent, which forwards every event to the handler.
        View view = new View(app) {
            public boolean onTouchEvent(MotionEvent ev) {
                return handler.onTouchEvent(ev);
            }
        };
        // A slow drag pans step by step and does not fling; a fast one ends in a fling.
        drag(view, 300, 100, 30, 1000);
        // Five moves of 30 px, a second apart, each give one pan of −30 and no fling.
        assertEquals(Collections.nCopies(5, "pan -30"), got);
        got.clear();
        drag(view, 300, 100, 20, 5);
        // 20 px every 5 ms is fast enough for the gesture to end in a fling.
        assertEquals("fling left", got.get(got.size() - 1));
        got.clear();
        // Once the pinch is under way it only scales.
        pinch(view, 200, 100);
        // From the first zoom in onward no pan is reported.
        assertFalse(got.subList(got.indexOf("zoom in"), got.size()).toString().contains("pan"));
        got.clear();
        // When the first finger lifts, the drag follows the second one without a jump.
        view.dispatchTouchEvent(touch(0, ACTION_DOWN, 100, 100));
        view.dispatchTouchEvent(touch(10, ACTION_POINTER_DOWN | SECOND_POINTER, 100, 100, 300, 100));
        // A pointer-up with no index bits means the finger at index 0, at x 100, lifted.
        view.dispatchTouchEvent(touch(20, ACTION_POINTER_UP, 100, 100, 300, 100));
        // The finger left is the one that had id 1, so it keeps that id as the sole pointer.
        firstId = 1;
        view.dispatchTouchEvent(touch(400, ACTION_MOVE, 250, 100));
        view.dispatchTouchEvent(touch(800, ACTION_MOVE, 240, 100));
        // Reset before the assertion, so a failure does not leave id 1 for other tests.
        firstId = 0;
        // Moves from 300 to 250 and then to 240 give pans of −50 and −10, with no 200 px jump from
        // the lifted finger's position.
        assertEquals(Arrays.asList("pan -50", "pan -10"), got);
    }
}
