package app.ads;

/**
 * A number keypad: a complete PIN is handed to the listener.
 */
public interface NumberKeypad extends PasswordKeypad {
    void setOnValidatePasswordListener(PasswordListener listener);

    void setTactileFeedbackEnabled(boolean enabled);

    /**
     * In stealth mode a pressed key does not light up.
     */
    void setStealthMode(boolean stealthMode);
}
