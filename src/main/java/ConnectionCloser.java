/**
 * On run, closes the given connection at once through its static helper.
 */
class ConnectionCloser implements Runnable {
    private final ManagedConnection owner;

    ConnectionCloser( ManagedConnection _owner ) {
        owner = _owner;
    }

    public void run() {
        ManagedConnection.closeNow( owner );
    }
}
