/**
 * Writes log lines to System.out.
 */
public class AppLogger {
    private final String name;

    private AppLogger(String name) {
        this.name = name;
    }

    /**
     * Each call builds a new logger, named by the class's fully qualified name.
     */
    public static AppLogger getLogger(Class c) {
        return new AppLogger(c.getName());
    }

    /**
     * The debug, info and error checks always return true, so callers' level guards never skip a
     * message.
     */
    public boolean isDebugEnabled() {
        return true;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public boolean isErrorEnabled() {
        return true;
    }

    public void debug(String msg) {
        log("DEBUG", msg, null);
    }

    public void debugError(String msg, Throwable t) {
        log("DEBUG", msg, t);
    }

    public void info(String msg) {
        log("INFO", msg, null);
    }

    public void warn(String msg) {
        log("WARN", msg, null);
    }

    public void error(String msg, Throwable t) {
        log("ERROR", msg, t);
    }

    private void log(String level, String msg, Throwable t) {
        // The line is the level, name, colon and message, then a space and the throwable's
        // toString if one is given, e.g. "WARN FtpFileSystem: too many link levels: /a".
        System.out.println(level + " " + name + ": " + msg + (t == null ? "" : " " + t));
    }
}
