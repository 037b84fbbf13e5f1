package app.ads;

/**
 * A lock keypad that is told whether the entry it handed on was right.
 */
public interface PasswordKeypad {
    void onPasswordCorrect();

    /**
     * The entry is shown as wrong for a moment, then cleared for the next attempt.
     */
    void onPasswordWrong();
}
