/**
 * A failure of a remote file system operation; a severe one means the connection can't go on.
 */
public class RemoteFsException extends Exception {
    /**
     * Returned by getCause and appended to toString.
     */
    private final Throwable cause;
    private final String detail;
    private final boolean severe;

    public RemoteFsException(String msg) {
        this(msg, null, null, false);
    }

    public RemoteFsException(String msg, Throwable cause) {
        this(msg, cause, null, false);
    }

    public RemoteFsException(String msg, Throwable cause, boolean severe) {
        this(msg, cause, null, severe);
    }

    public RemoteFsException(String msg, String detail) {
        this(msg, null, detail, false);
    }

    public RemoteFsException(String msg, String detail, boolean severe) {
        this(msg, null, detail, severe);
    }

    /**
     * Every public constructor funnels here, and each passes a cause or a detail but never both;
     * severe is false unless passed.
     */
    private RemoteFsException(String msg, Throwable cause, String detail, boolean severe) {
        super(msg);
        this.cause = cause;
        this.detail = detail;
        this.severe = severe;
    }

    public boolean isSevere() {
        return severe;
    }

    public Throwable getCause() {
        return cause;
    }

    public String toString() {
        // Appends the detail after a space and the cause in parentheses: with detail "code 4" and
        // no cause, the superclass text gains " code 4".
        return super.toString() + (detail == null ? "" : " " + detail) + (cause == null ? "" : " (" + cause + ")");
    }
}
