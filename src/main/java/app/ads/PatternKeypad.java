package app.ads;

/**
 * A pattern keypad: a finished pattern is handed to the listener as a string of its cells.
 */
public interface PatternKeypad extends PasswordKeypad {
    void setOnValidatePasswordListener(PasswordListener listener);

    /**
     * In stealth mode the drawn path is not shown.
     */
    void setInStealthMode(boolean inStealthMode);

    void setTactileFeedbackEnabled(boolean enabled);
}
