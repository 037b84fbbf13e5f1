/*
 * Robolectric tests that drive the start-up wizard and the lock screen as a user would, by sending
 * touch events to the pattern view and clicking keypad keys found by their content description.
 * They then check the prompt text, the hashed secrets saved in prefs and the intent the app
 * started next. The helpers nextStarted, start and startLock consume the application's queue of
 * started intents and build the named activity from the first one, so each must follow the step
 * that started that activity. The idle helper advances the main looper's clock so that delayed
 * resets, animations and posted view changes run before the assertions.
 */
package com.brivanix.photo.vault.photovault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.activity.LockScreenActivity;
import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;
import com.brivanix.photo.vault.photovault.activity.StartUpWizardActivity;
import com.brivanix.photo.vault.photovault.view.ThemeLockPatternView;
import com.brivanix.photo.vault.photovault.view.ThemePasswordKeypadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import app.ads.AppPreferences;
import app.ads.StaticState;
import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class LockAndStartUpTest {
    /**
     * The app's preference store: tests write it to set up a returning user and read it back to
     * check what the screens saved.
     */
    private AppPreferences prefs;

    @Before
    public void setUp() {
        StaticState.reset();
        prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Registers MediaStoreProvider for the "media" authority so that the activities' queries
        // against media content URIs are answered during the test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Test
    public void newUserDrawsPatternTwiceAndLandsOnMainScreen() {
        // For a new user, setting up the main screen finishes it at once, and start below fails
        // unless the intent it left is for the wizard.
        Activity launcher = Robolectric.buildActivity(PhotoVaultActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        StartUpWizardActivity wizard = start(StartUpWizardActivity.class);
        assertEquals(wizard.getString(R.string.wizard_step_1), text(wizard, R.id.toolbar));

        View pattern = wizard.findViewById(R.id.password_view);
        // Cells are numbered row by row, so 1, 2, 3, 6 is the top row and then the middle right
        // cell; the first stroke only moves the wizard to the confirm step.
        draw(pattern, 1, 2, 3, 6);
        assertEquals(wizard.getString(R.string.confirm_pattern), text(wizard, R.id.password_prompt));
        draw(pattern, 1, 2, 3, 6);

        // The pattern is saved as the hash of its cell digits, "1236", and keypad type 1 stands
        // for the pattern.
        assertEquals(prefs.hashSecret("1236"), prefs.getString("gesture_password"));
        assertEquals(1, prefs.getInt("default_keypad_type", -1));
        assertTrue(prefs.getBooleanOrFalse("finish_start_up"));
        // Once finish_start_up is set, opening the main screen again starts no further activity,
        // neither the wizard nor the lock.
        start(PhotoVaultActivity.class);
        assertNull(nextStarted());
    }

    @Test
    public void patternSetupRefusesShortAndMismatchedPatternsAndResets() {
        StartUpWizardActivity wizard = Robolectric.buildActivity(StartUpWizardActivity.class).setup().get();
        View pattern = wizard.findViewById(R.id.password_view);
        // Three cells is below the minimum of four: the prompt shows the error and the view
        // records one shake.
        draw(pattern, 1, 2, 3);
        assertEquals(wizard.getString(R.string.error_at_least_4), text(wizard, R.id.password_prompt));
        assertShakenThenCleared(pattern, 1);

        draw(pattern, 1, 2, 3, 6);
        // This second stroke differs from the first, so the wizard refuses it; the shake count
        // rises to 2 because the shadow keeps every animation started on the view.
        draw(pattern, 1, 4, 7, 8);
        assertEquals(wizard.getString(R.string.try_again), text(wizard, R.id.password_prompt));
        assertShakenThenCleared(pattern, 2);

        // Reset returns to the first step, so the earlier 1236 is dropped and 1478 becomes the
        // pattern that must be confirmed.
        wizard.findViewById(R.id.reset_password).performClick();
        assertEquals(wizard.getString(R.string.first_pattern), text(wizard, R.id.password_prompt));
        draw(pattern, 1, 4, 7, 8);
        assertEquals(wizard.getString(R.string.confirm_pattern), text(wizard, R.id.password_prompt));
        draw(pattern, 1, 4, 7, 8);
        assertEquals(prefs.hashSecret("1478"), prefs.getString("gesture_password"));
    }

    @Test
    public void newUserSwitchesToPinAndEntersItTwice() {
        StartUpWizardActivity wizard = Robolectric.buildActivity(StartUpWizardActivity.class).setup().get();
        // Switching replaces the view with id password_view by a keypad; idle(0) lets that posted
        // change run before the lookup.
        wizard.findViewById(R.id.switch_password).performClick();
        idle(0);
        ViewGroup keypad = wizard.findViewById(R.id.password_view);
        assertTrue(keypad instanceof ThemePasswordKeypadView);

        press(keypad, "1234");
        assertEquals(wizard.getString(R.string.confirm_pin), text(wizard, R.id.password_prompt));
        // Waits 300 ms so the digits of the first PIN are cleared before the second entry begins,
        // as pinSetupRules checks.
        idle(300);
        press(keypad, "1234");
        assertEquals(prefs.hashSecret("1234"), prefs.getString("number_password"));
        // Keypad type 0 stands for the PIN; on this path the wizard itself starts the main screen.
        assertEquals(0, prefs.getInt("default_keypad_type", -1));
        assertEquals(PhotoVaultActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void pinSetupRules() {
        StartUpWizardActivity wizard = Robolectric.buildActivity(StartUpWizardActivity.class).setup().get();
        wizard.findViewById(R.id.switch_password).performClick();
        idle(0);
        ViewGroup keypad = wizard.findViewById(R.id.password_view);
        // "1D" types a digit and then deletes it, which leaves no indicator filled.
        press(keypad, "1D");
        assertEquals(0, filled(keypad));
        // Three digits keep the first prompt; the fourth digit completes the PIN and moves on to
        // the confirm step.
        press(keypad, "123");
        assertEquals(wizard.getString(R.string.first_pin), text(wizard, R.id.password_prompt));
        press(keypad, "4");
        assertEquals(wizard.getString(R.string.confirm_pin), text(wizard, R.id.password_prompt));
        idle(300);
        assertEquals(0, filled(keypad));

        // A confirm entry that does not match shows the error, shakes the keypad once and clears
        // the indicators; the next key press brings back the confirm prompt.
        press(keypad, "4321");
        assertEquals(wizard.getString(R.string.error_wrong_pin), text(wizard, R.id.password_prompt));
        assertEquals(1, shadowOf(keypad).getAnimations().size());
        assertEquals(0, filled(keypad));
        press(keypad, "1");
        assertEquals(wizard.getString(R.string.confirm_pin), text(wizard, R.id.password_prompt));

        wizard.findViewById(R.id.reset_password).performClick();
        assertEquals(wizard.getString(R.string.first_pin), text(wizard, R.id.password_prompt));
        press(keypad, "5678");
        idle(300);
        press(keypad, "5678");
        assertEquals(prefs.hashSecret("5678"), prefs.getString("number_password"));
    }

    @Test
    public void lockOpensWithStoredKeypadWhenUserComesBack() {
        // A returning user who has both secrets, with the pattern as the default keypad.
        prefs.putBoolean("finish_start_up", true);
        prefs.putString("gesture_password", prefs.hashSecret("1236"));
        prefs.putString("number_password", prefs.hashSecret("2580"));
        prefs.putInt("default_keypad_type", 1);
        ActivityController<PhotoVaultActivity> main = Robolectric.buildActivity(PhotoVaultActivity.class).setup();
        // Setting up the main screen started the lock, and startLock builds it from that intent;
        // pausing and stopping the main screen then puts it behind the lock.
        ActivityController<LockScreenActivity> lock = startLock();
        main.pause().stop();
        View pattern = keypadOf(lock.get());
        assertTrue(pattern instanceof ThemeLockPatternView);
        draw(pattern, 1, 2, 3, 6);
        assertTrue(lock.get().isFinishing());
        // The lifecycle calls follow Android's order when a finishing activity uncovers another:
        // the lock pauses, the main screen restarts and resumes, and only then is the lock stopped
        // and destroyed. Returning after a correct entry must not start the lock again.
        lock.pause();
        main.restart().resume();
        lock.stop().destroy();
        assertNull(nextStarted());

        // The user leaves the app and comes back.
        prefs.putInt("default_keypad_type", 0);
        main.pause().stop().restart().resume();
        lock = startLock();
        assertTrue(keypadOf(lock.get()) instanceof ThemePasswordKeypadView);
        press((ViewGroup) keypadOf(lock.get()), "2580");
        assertTrue(lock.get().isFinishing());
    }

    @Test
    public void bubbleOverTheLockBringsTheLockBackUntilACorrectEntry() {
        prefs.putBoolean("finish_start_up", true);
        prefs.putString("gesture_password", prefs.hashSecret("1236"));
        ActivityController<PhotoVaultActivity> main = Robolectric.buildActivity(PhotoVaultActivity.class).setup();
        ActivityController<LockScreenActivity> lock = startLock();
        main.pause().stop();
        // The bubble brings the singleTask main screen forward; the lock above it is destroyed.
        lock.pause();
        main.restart().resume();
        lock.stop().destroy();
        // The lock was destroyed with no entry, so the main screen's return started it again; only
        // after the correct pattern does a return start nothing.
        lock = startLock();
        main.pause().stop();
        draw(keypadOf(lock.get()), 1, 2, 3, 6);
        lock.pause();
        main.restart().resume();
        assertNull(nextStarted());
    }

    @Test
    public void lockRefusesWrongEntryAndOffersSwitchOnlyWithBothPasswords() {
        prefs.putBoolean("finish_start_up", true);
        prefs.putString("gesture_password", prefs.hashSecret("1236"));
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        idle(0);
        View pattern = keypadOf(lock);
        // Five cells do not match the stored 1236: the lock stays open and the path turns red
        // until 1000 ms have passed.
        draw(pattern, 1, 2, 3, 6, 9);
        assertFalse(lock.isFinishing());
        assertEquals(Integer.valueOf(Color.RED), pathColor(pattern));
        idle(1000);
        assertNull(pathColor(pattern));

        // The menu opens after 500 ms, and change_keypad stays hidden while only the pattern is
        // stored.
        lock.findViewById(R.id.more).performClick();
        idle(500);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.menu).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.change_keypad).getVisibility());

        // After a PIN is saved, the next click on more shows change_keypad, so the check is made
        // again each time the menu opens.
        prefs.putString("number_password", prefs.hashSecret("2580"));
        lock.findViewById(R.id.more).performClick();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.change_keypad).getVisibility());
        lock.findViewById(R.id.change_keypad).performClick();
        idle(0);
        ViewGroup keypad = (ViewGroup) keypadOf(lock);
        assertTrue(keypad instanceof ThemePasswordKeypadView);
        assertEquals(0, prefs.getInt("default_keypad_type", -1));
        // A wrong PIN keeps all four indicators filled until 2000 ms have passed.
        press(keypad, "1111");
        assertFalse(lock.isFinishing());
        assertEquals(4, filled(keypad));
        idle(2000);
        assertEquals(0, filled(keypad));

        // Back on the lock starts the home screen and finishes the lock instead of returning to
        // the vault.
        lock.onBackPressed();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.isFinishing());
    }

    /**
     * Returns the controller rather than the activity so that the test can drive the lock's later
     * lifecycle steps itself.
     */
    private ActivityController<LockScreenActivity> startLock() {
        Intent intent = nextStarted();
        assertEquals(LockScreenActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LockScreenActivity> lock = Robolectric.buildActivity(LockScreenActivity.class, intent).setup();
        idle(0);
        return lock;
    }

    private <T extends Activity> T start(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return activity;
    }

    /**
     * Each call removes the intent it returns and gives null once none is left, so
     * assertNull(nextStarted()) shows that nothing more was started.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Both the pattern view and the keypad are the first child of the container.
     */
    private static View keypadOf(Activity lock) {
        return ((ViewGroup) lock.findViewById(R.id.container)).getChildAt(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // Runs every task due within the given time, moving the clock forward; idle(0) runs only
        // the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Robolectric runs a view animation to its end on the next idle.
     */
    private void assertShakenThenCleared(View pattern, int shakes) {
        // The count includes every shake since the activity was built, not only the latest one.
        assertEquals(shakes, shadowOf(pattern).getAnimations().size());
        assertTrue(pattern.isEnabled());
        assertNull(pathColor(pattern));
    }

    /**
     * Touches the cells (1 = top left, 9 = bottom right) in one stroke.
     */
    public static void draw(View view, int... cells) {
        // The same time is used as both the down time and the event time of every event in the
        // stroke.
        long time = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < cells.length; i++) {
            // Each cell is hit at its centre; for cell 6, x = (5 % 3 + 0.5) * width / 3 = 5/6 of
            // the width and y = (5 / 3 + 0.5) * height / 3 = half of the height, because 5 / 3 is
            // integer division giving 1.
            x = ((cells[i] - 1) % 3 + 0.5f) * view.getWidth() / 3;
            y = ((cells[i] - 1) / 3 + 0.5f) * view.getHeight() / 3;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        }
        // The up event is sent at the last cell so that the stroke ends there.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    /**
     * The colour of the drawn path, or null when no path is drawn.
     */
    public static Integer pathColor(View view) {
        // An array lets the anonymous canvas hand out the colour; it stays null if the view calls
        // drawPath nowhere.
        final Integer[] color = {null};
        view.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                // When drawPath is called more than once, the last call's paint colour is the one
                // returned.
                color[0] = paint.getColor();
            }
        });
        return color[0];
    }

    /**
     * Clicks the keys by their labels; "D" is the delete key.
     */
    public static void press(ViewGroup keypad, String keys) {
        for (char key : keys.toCharArray()) {
            ArrayList<View> found = new ArrayList<>();
            // The delete key is found by the R.string.delete text, and each digit key by its own
            // character.
            String label = key == 'D' ? keypad.getContext().getString(R.string.delete) : String.valueOf(key);
            keypad.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            // Throws if no view carries the label, so a mistyped key fails the test.
            found.get(0).performClick();
        }
        idle(0);
    }

    /**
     * How many of the four indicators show an entered digit.
     */
    public static int filled(ViewGroup keypad) {
        // The keypad's first child holds the indicators, and a selected indicator counts as one
        // entered digit.
        ViewGroup indicators = (ViewGroup) keypad.getChildAt(0);
        int count = 0;
        for (int i = 0; i < indicators.getChildCount(); i++) {
            count += indicators.getChildAt(i).isSelected() ? 1 : 0;
        }
        return count;
    }
}
