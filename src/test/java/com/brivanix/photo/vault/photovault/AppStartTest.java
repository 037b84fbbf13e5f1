/*
 * Starts PhotoVaultActivity with fresh preferences, where no start-up flag is set, and checks that
 * it forwards to StartUpWizardActivity. The wizard is then built from the recorded intent. Its
 * visible texts are gathered and printed, and two of its strings must be among them. Finally its
 * window is drawn into a bitmap and saved as PNG.
 */
package com.brivanix.photo.vault.photovault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;
import com.brivanix.photo.vault.photovault.activity.StartUpWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.ads.StaticState;
import standin.MediaStoreProvider;

/**
 * The start command (see README): starts the launcher activity through the real Application, as
 * a new user would, follows the screen it leads to, prints what that screen shows and writes the
 * window to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void newUserStartLandsOnTheWizard() throws Exception {
        // Unlike the vault tests, no start-up flag is written after the reset, so the app sees a
        // new user.
        StaticState.reset();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.buildActivity(PhotoVaultActivity.class).setup();
        // Runs posted work so the forward to the wizard is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartUpWizardActivity.class.getName(), next.getComponent().getClassName());
        Activity wizard = Robolectric.buildActivity(StartUpWizardActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> texts = new ArrayList<>();
        collectTexts(wizard.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + wizard.getClass().getSimpleName());
        System.out.println("Texts on screen: " + texts);
        assertTrue(texts.contains(wizard.getString(R.string.wizard_step_1)));
        assertTrue(texts.contains(wizard.getString(R.string.first_pattern)));

        View decor = wizard.getWindow().getDecorView();
        // The decor view gets its size from the layout done by setup; native graphics mode makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Resolved against the working directory the tests run in.
        File out = new File("target/start-screen.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Window written to " + out.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE is skipped along with all its
     * children, and empty texts are left out.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
