package app.ads;

/**
 * A wizard step that yields a password (a pattern or a PIN) along with its title.
 */
public interface PasswordStep extends TitleProvider {

    String getPassword();
}
