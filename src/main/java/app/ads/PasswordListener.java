/*
 * Callback that hands the entered password string to its listener.
 */
package app.ads;

public interface PasswordListener {
    void onPasswordEntered(String password);
}
