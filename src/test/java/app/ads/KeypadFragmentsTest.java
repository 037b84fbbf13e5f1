/*
 * Puts PatternLockFragment and PinKeypadFragment in one host activity and checks that each passes
 * a finished entry to the host's PasswordListener, calls its start callback, shows an error with a
 * shake, and clears its input after the shake or on reset. Input is driven and read through draw,
 * press, filled and pathColor from LockAndStartUpTest.
 */
package app.ads;

import static com.brivanix.photo.vault.photovault.LockAndStartUpTest.draw;
import static com.brivanix.photo.vault.photovault.LockAndStartUpTest.filled;
import static com.brivanix.photo.vault.photovault.LockAndStartUpTest.pathColor;
import static com.brivanix.photo.vault.photovault.LockAndStartUpTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeypadFragmentsTest {

    public static class Host extends FragmentActivity implements PasswordListener {
        /**
         * Entries in arrival order, pattern before PIN as the test enters them.
         */
        final List<String> entries = new ArrayList<>();

        @Override
        public void onPasswordEntered(String password) {
            entries.add(password);
        }
    }

    @Test
    public void fragmentsHandEntriesToHostAndShakeOnError() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PatternLockFragment patternFragment = new PatternLockFragment();
        PinKeypadFragment pinFragment = new PinKeypadFragment();
        // Index 0 counts pattern callbacks and index 1 PIN callbacks; an array lets the lambdas
        // change the counts.
        final int[] starts = new int[2];
        patternFragment.setCallback(() -> starts[0]++);
        pinFragment.setCallback(() -> starts[1]++);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, patternFragment).add(android.R.id.content, pinFragment).commitNow();
        idle(0);
        View pattern = patternFragment.getView();
        ViewGroup keypad = (ViewGroup) pinFragment.getView();

        draw(pattern, 1, 5, 9, 8);
        press(keypad, "2580");
        assertEquals(Arrays.asList("1598", "2580"), host.entries);
        assertEquals(1, starts[0]);
        // A four-node pattern calls its callback once, while four PIN key presses call theirs four
        // times.
        assertEquals(4, starts[1]);

        patternFragment.showError();
        pinFragment.showError();
        // The pattern path is red while the error is showing, before the shake has run.
        assertEquals(Integer.valueOf(Color.RED), pathColor(pattern));
        // Robolectric runs the shakes to their end here.
        idle(0);
        assertEquals(1, shadowOf(pattern).getAnimations().size());
        assertEquals(1, shadowOf(keypad).getAnimations().size());
        assertTrue(pattern.isEnabled());
        // After the shake the pattern is enabled again, its path colour is cleared and no PIN
        // indicator stays filled.
        assertNull(pathColor(pattern));
        assertEquals(0, filled(keypad));

        draw(pattern, 1, 2, 3);
        press(keypad, "12");
        // reset() clears a partial entry with no error shown.
        patternFragment.reset();
        pinFragment.reset();
        assertNull(pathColor(pattern));
        assertEquals(0, filled(keypad));
    }

    private static void idle(long millis) {
        // idleFor with zero runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
