package app.ads;

/**
 * A wizard step that yields a PIN along with its title.
 */
public interface PinSource extends TitleProvider {

    String getPassword();
}
