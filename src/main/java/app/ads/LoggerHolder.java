/*
 * Holds one static LogcatLogger and hands it out through getLogger.
 */
package app.ads;

public final class LoggerHolder {
    private static Logger logger = new LogcatLogger();

    public static Logger getLogger() {
        return logger;
    }
}
