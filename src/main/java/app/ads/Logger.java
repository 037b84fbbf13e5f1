/*
 * Logging contract with debug and info levels, each taking a tag and a message.
 */
package app.ads;

public interface Logger {
    public int debug(String tag, String msg);

    public int info(String tag, String msg);
}
