/*
 * Lock screen that stays up until the user enters the stored gesture or number password. It builds
 * one keypad into the container according to the default_keypad_type preference and registers
 * itself as that keypad's PasswordListener. onPasswordEntered hashes the input with
 * AppPreferences.hashSecret and compares it with the stored hash; on a match it clears the
 * application's lock flag and finishes. A "more" button scales a small menu in and out, and its
 * toggle entry swaps keypads; that entry is hidden unless both passwords are stored. Back goes to
 * the home screen instead of returning to the previous activity.
 */
package com.brivanix.photo.vault.photovault.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.PhotoVaultApplication;
import com.brivanix.photo.vault.photovault.R;
import com.brivanix.photo.vault.photovault.view.ThemeLockPatternView;
import com.brivanix.photo.vault.photovault.view.ThemePasswordKeypadView;

import app.ads.AppPreferences;
import app.ads.DrawablePairFactory;
import app.ads.NumberKeypad;
import app.ads.PasswordKeypad;
import app.ads.PasswordListener;
import app.ads.PatternKeypad;

import java.util.ArrayList;
import java.util.List;

public class LockScreenActivity extends AppCompatActivity implements PasswordListener {
    /**
     * Popup menu that is scaled between 0 and 1 over 200 ms by the more button, and closed by the
     * background.
     */
    private LinearLayout menuLayout;
    /**
     * Keypad currently placed in the container. switchKeypad replaces it and updateToggleLabel
     * reads its type.
     */
    private View keypadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_screen_layout);
        LinearLayout containerView = (LinearLayout) findViewById(R.id.container);

        // keypad type: 1 = pattern, 0 = number
        int defaultKeypad = AppPreferences.getInstance(LockScreenActivity.this).getInt("default_keypad_type", 1);
        // switchKeypad also writes the type back, so the stored preference matches the keypad that
        // was built.
        switchKeypad(containerView, defaultKeypad);
        menuLayout = (LinearLayout) findViewById(R.id.menu);
        // The menu starts hidden, and the first tap on more grows it.
        menuLayout.setVisibility(View.GONE);

        findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both stored hashes are read on every tap, so passwords set since the last tap
                // are taken into account.
                String ges = AppPreferences.getInstance(v.getContext()).getString("gesture_password");
                String num = AppPreferences.getInstance(v.getContext()).getString("number_password");
                if (menuLayout.isShown()) {
                    PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0f);
                    PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0f);
                    ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(menuLayout, scaleY, scaleX);
                    oa.setDuration(200);
                    // GONE is applied only when the shrink ends, so the animation stays visible
                    // while it plays.
                    oa.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menuLayout.setVisibility(View.GONE);
                        }
                    });
                    oa.start();
                } else {
                    PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
                    PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
                    ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(menuLayout, scaleY, scaleX);
                    oa.setDuration(200);
                    // On opening, VISIBLE is set as the animation starts, so the menu can grow
                    // from scale 0.
                    oa.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            menuLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    oa.start();
                }
                // Switching to a keypad that has no stored password could never unlock, because
                // the equals check in onPasswordEntered fails. So the toggle is offered only when
                // both hashes exist.
                if (num == null || num.isEmpty() || ges == null || ges.isEmpty()) {
                    findViewById(R.id.change_keypad).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.change_keypad).setVisibility(View.VISIBLE);
                }


                // The label names the other keypad type: numeric while the pattern keypad is
                // shown, gesture otherwise.
                if (((LinearLayout) findViewById(R.id.container)).getChildAt(0) instanceof PatternKeypad) {
                    ((TextView) findViewById(R.id.change_keypad)).setText(R.string.numeric_keypad);
                } else {
                    ((TextView) findViewById(R.id.change_keypad)).setText(R.string.gesture_keypad);
                }
                // The listener is set again on every open, and each call replaces the previous
                // one.
                findViewById(R.id.change_keypad).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinearLayout containerView = (LinearLayout) findViewById(R.id.container);
                        int defaultKeypad = AppPreferences.getInstance(v.getContext()).getInt("default_keypad_type", 1);

                        // The choice is taken from the preference, which switchKeypad and a
                        // correct entry keep in step with the shown keypad.
                        if (defaultKeypad == 0) {
                            switchKeypad(containerView, 1);
                        } else {
                            switchKeypad(containerView, 0);
                        }
                        findViewById(R.id.menu).setVisibility(View.GONE);
                    }
                });
            }
        });
        // A background tap only closes the menu; when the menu is hidden it does nothing.
        getWindow().findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuLayout.isShown()) {
                    PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0f);
                    PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0f);
                    ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(menuLayout, scaleY, scaleX);
                    oa.setDuration(200);
                    oa.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menuLayout.setVisibility(View.GONE);
                        }
                    });
                    oa.start();
                }
            }
        });
    }

    /**
     * Rebuilds the keypad area. It clears the container, creates and styles the keypad, persists
     * its type, registers this activity as listener, adds the view and refreshes the toggle label.
     * Any value other than 1, such as 0 or 2, gives the number keypad.
     */
    private void switchKeypad(LinearLayout containerView, int defaultKeypad) {
        containerView.removeAllViews();
        if (defaultKeypad == 1) {
            keypadView = createPatternView(containerView);
            AppPreferences.getInstance(LockScreenActivity.this).putInt("default_keypad_type", 1);

            configurePatternKeypad(LockScreenActivity.this, (PatternKeypad) keypadView);
        } else {
            keypadView = createNumberKeypad(containerView);
            AppPreferences.getInstance(LockScreenActivity.this).putInt("default_keypad_type", 0);

            configureNumberKeypad(LockScreenActivity.this, (NumberKeypad) keypadView);
        }
        containerView.addView(keypadView);
        // Must follow the assignment of keypadView, because the label is chosen from its type.
        updateToggleLabel();
    }

    /**
     * The entry's hash is compared with the one stored for the keypad type shown in child 0:
     * gesture_password for the pattern keypad, number_password otherwise. If nothing is stored,
     * equals fails and the entry counts as wrong.
     */
    @Override
    public void onPasswordEntered(String password) {

        // The keypad type is detected from the container's first child, the only view switchKeypad
        // adds.
        LinearLayout containerView = (LinearLayout) findViewById(R.id.container);
        View childAt = containerView.getChildAt(0);

        String storedHash = childAt instanceof PatternKeypad ? AppPreferences.getInstance(LockScreenActivity.this).getString("gesture_password") : AppPreferences.getInstance(LockScreenActivity.this).getString("number_password");
        PasswordKeypad keypad = childAt instanceof PasswordKeypad ? (PasswordKeypad) childAt : null;

        // Only hashes are stored, so the raw entry is hashed before the comparison.
        if (AppPreferences.getInstance(LockScreenActivity.this).hashSecret(password).equals(storedHash)) {
            if (childAt instanceof PatternKeypad) {
                // The keypad that unlocked successfully becomes the default for the next lock
                // screen.
                AppPreferences.getInstance(LockScreenActivity.this).putInt("default_keypad_type", 1);
            } else {
                AppPreferences.getInstance(LockScreenActivity.this).putInt("default_keypad_type", 0);
            }
            keypad.onPasswordCorrect();
            ((PhotoVaultApplication) getApplication()).setLockRequired(false);
            // Finishing reveals whatever activity is beneath the lock screen.
            finish();
        } else {
            keypad.onPasswordWrong();
        }
    }

    @NonNull
    private View createPatternView(LinearLayout containerView) {
        ThemeLockPatternView view = new ThemeLockPatternView(this);
        stylePatternView(view);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // center the 280dp wide pattern horizontally
        int patternWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280.0F, metrics);
        // For a 1080 px wide screen at density 3, the pattern is 840 px, which leaves 120 px of
        // padding on each side.
        int padding = (metrics.widthPixels - patternWidth) / 2;

        // This padding stays on the container until createNumberKeypad resets it to zero.
        containerView.setPadding(padding, 0, padding, 0);
        return view;
    }

    private PatternKeypad configurePatternKeypad(Context context, PatternKeypad patternPasswordKeypadView) {
        patternPasswordKeypadView.setOnValidatePasswordListener(this);
        // Stealth mode is off, so the drawn path stays visible while the user enters it.
        patternPasswordKeypadView.setInStealthMode(false);
        patternPasswordKeypadView.setTactileFeedbackEnabled(true);
        return patternPasswordKeypadView;
    }

    @NonNull
    private View createNumberKeypad(LinearLayout containerView) {
        ThemePasswordKeypadView view = new ThemePasswordKeypadView(this);
        styleNumberKeypad(view);
        // Clears the side padding that a previous pattern keypad may have left.
        containerView.setPadding(0, 0, 0, 0);
        return view;
    }

    private PasswordKeypad configureNumberKeypad(Context context, NumberKeypad numberKeypadView) {
        numberKeypadView.setOnValidatePasswordListener(this);
        numberKeypadView.setTactileFeedbackEnabled(true);
        numberKeypadView.setStealthMode(false);
        return numberKeypadView;
    }

    @NonNull
    private TextView updateToggleLabel() {
        TextView view = (TextView) findViewById(R.id.change_keypad);
        if (keypadView instanceof PatternKeypad) {
            view.setText(R.string.numeric_keypad);
        } else {
            view.setText(R.string.gesture_keypad);
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Starting the home screen with CLEAR_TOP and then finishing means back leads to the
        // launcher rather than to the screen under the lock.
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void stylePatternView(ThemeLockPatternView view) {
        Drawable normalDraw = getResources().getDrawable(R.drawable.pattern_normal);
        Drawable selectDraw = getResources().getDrawable(R.drawable.pattern_select);
        view.setNormalDrawable(normalDraw);
        view.setSelectedDrawable(selectDraw);

        // The path color is fully opaque (alpha 255).
        int patternPathColor = Color.argb(255, 0x7a, 0x77, 0xe9);
        view.setPathColor(patternPathColor);
        int pathSize = 12;
        view.setPathSize(pathSize);
    }

    private void styleNumberKeypad(ThemePasswordKeypadView view) {
        Drawable delNormalDraw = getResources().getDrawable(R.drawable.del_normal);
        Drawable delPressDraw = getResources().getDrawable(R.drawable.del_press);

        view.setDeleteImage(DrawablePairFactory.create(delNormalDraw, delPressDraw));

        List<DrawablePairFactory.DrawablePair> passwordImages = new ArrayList<>();
        Drawable passwordItem = getResources().getDrawable(R.drawable.password_bg);
        Drawable passwordSelectedItem = getResources().getDrawable(R.drawable.password_selected);
        // Four identical indicator pairs are added, each pairing the empty and filled drawables.
        for (int i = 0; i < 4; i++) {
            passwordImages.add(DrawablePairFactory.create(passwordItem, passwordSelectedItem));
        }
        view.setPasswordImages(passwordImages);
        List<DrawablePairFactory.DrawablePair> numberImages = new ArrayList<>();
        // This array and numSelectedItem are parallel and ordered 1 to 9, then 0. Index i in one
        // matches index i in the other.
        int[] numBgItem = {
                R.drawable.num_1_bg, R.drawable.num_2_bg, R.drawable.num_3_bg,
                R.drawable.num_4_bg, R.drawable.num_5_bg, R.drawable.num_6_bg,
                R.drawable.num_7_bg, R.drawable.num_8_bg, R.drawable.num_9_bg,
                R.drawable.num_0_bg
        };
        int[] numSelectedItem = {
                R.drawable.num_select_1, R.drawable.num_select_2, R.drawable.num_select_3,
                R.drawable.num_select_4, R.drawable.num_select_5, R.drawable.num_select_6,
                R.drawable.num_select_7, R.drawable.num_select_8, R.drawable.num_select_9,
                R.drawable.num_select_0
        };
        // Both arrays have ten entries, so each digit gets one normal and one selected drawable.
        for (int i = 0; i < numBgItem.length; i++) {
            numberImages.add(DrawablePairFactory.create(getResources().getDrawable(numBgItem[i]), getResources().getDrawable(numSelectedItem[i])));
        }
        view.setNumberImages(numberImages);
    }


}
