package com.brivanix.photo.vault.photovault.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivanix.photo.vault.photovault.R;

import app.ads.PasswordListener;

/**
 * A number keypad: four indicator images above the keys 1-9, 0 and delete. The fourth digit hands
 * the PIN to the PasswordListener; further digits wait until the entry is cleared. Every key press
 * is reported to the OnKeyInputListener first.
 */
public class PasswordKeypadView extends LinearLayout implements View.OnClickListener {

    public interface OnKeyInputListener {
        void onKeyInput();
    }

    private static final int PIN_LENGTH = 4;

    /**
     * Selected while their digit is entered.
     */
    protected final ImageView[] indicatorViews = new ImageView[PIN_LENGTH];
    /**
     * The digit keys in the order 1 to 9, then 0.
     */
    protected final ImageView[] numberKeys = new ImageView[10];
    protected final ImageView deleteKey;

    private final StringBuilder entry = new StringBuilder();
    private boolean tactileFeedbackEnabled;
    private OnKeyInputListener keyInputListener;
    private PasswordListener passwordListener;

    private final Runnable clearWrongPassword = new Runnable() {
        @Override
        public void run() {
            setKeypadEnabled(true);
            clearPassword();
        }
    };

    public PasswordKeypadView(Context context) {
        this(context, null);
    }

    public PasswordKeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout indicatorRow = new LinearLayout(context);
        indicatorRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < PIN_LENGTH; i++) {
            indicatorViews[i] = new ImageView(context);
            indicatorViews[i].setPadding(dp(8), dp(16), dp(8), dp(16));
            indicatorRow.addView(indicatorViews[i]);
        }
        addView(indicatorRow);

        LinearLayout row = null;
        for (int i = 0; i < 10; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // The rows share the height the keypad is given, so on a short screen they shrink.
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            if (i == 9) {
                // 0 sits under 8, with delete to its right.
                row.addView(new View(context), new LayoutParams(0, 0, 1));
            }
            String digit = String.valueOf((i + 1) % 10);
            numberKeys[i] = createKey(row, digit);
            numberKeys[i].setTag(digit);
        }
        deleteKey = createKey(row, context.getString(R.string.delete));
    }

    private ImageView createKey(LinearLayout row, String description) {
        ImageView key = new ImageView(getContext());
        key.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        key.setPadding(dp(4), dp(4), dp(4), dp(4));
        key.setContentDescription(description);
        key.setOnClickListener(this);
        row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return key;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onClick(View key) {
        if (key == deleteKey) {
            if (entry.length() > 0) {
                entry.deleteCharAt(entry.length() - 1);
            }
        } else if (entry.length() < PIN_LENGTH) {
            entry.append(key.getTag());
        } else {
            return;
        }
        updateIndicators();
        if (tactileFeedbackEnabled) {
            key.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (keyInputListener != null) {
            keyInputListener.onKeyInput();
        }
        if (key != deleteKey && entry.length() == PIN_LENGTH && passwordListener != null) {
            passwordListener.onPasswordEntered(entry.toString());
        }
    }

    private void updateIndicators() {
        for (int i = 0; i < PIN_LENGTH; i++) {
            indicatorViews[i].setSelected(i < entry.length());
        }
    }

    public void setOnKeyInputListener(OnKeyInputListener listener) {
        keyInputListener = listener;
    }

    public void setOnValidatePasswordListener(PasswordListener listener) {
        passwordListener = listener;
    }

    public void clearPassword() {
        entry.setLength(0);
        updateIndicators();
    }

    public void setKeypadEnabled(boolean enabled) {
        for (ImageView key : numberKeys) {
            key.setEnabled(enabled);
        }
        deleteKey.setEnabled(enabled);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedbackEnabled = enabled;
    }

    /**
     * In stealth mode the keys take their drawable state from their row, which is never pressed,
     * so a pressed key does not light up.
     */
    public void setStealthMode(boolean stealthMode) {
        for (ImageView key : numberKeys) {
            key.setDuplicateParentStateEnabled(stealthMode);
        }
        deleteKey.setDuplicateParentStateEnabled(stealthMode);
    }

    public void onPasswordCorrect() {
        clearPassword();
    }

    /**
     * The keypad shakes with the entry still shown, then is cleared and unlocked again.
     */
    public void onPasswordWrong() {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        setKeypadEnabled(false);
        startAnimation(shake);
        postDelayed(clearWrongPassword, shake.computeDurationHint());
    }
}
