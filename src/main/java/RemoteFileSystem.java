/**
 * A file system reached over a connection, with the settings that the connection uses.
 */
public abstract class RemoteFileSystem {
    private final ConnectionSettings settings;
    private boolean remote;
    private boolean streaming;
    private boolean connected;

    protected RemoteFileSystem(ConnectionSettings settings) {
        this.settings = settings;
    }

    public ConnectionSettings getSettings() {
        return settings;
    }

    protected void setRemote(boolean remote) {
        this.remote = remote;
    }

    protected void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public boolean isConnected() {
        return connected;
    }

    protected void setConnected(boolean connected) {
        this.connected = connected;
    }

    public RemoteFile createFile(RemoteFile parent, String name) {
        return new RemoteFile(parent, name);
    }

    protected void reportProgress(int channel, int total, int value, TaskContext c) {
        c.setProgress(channel, total, value);
    }

    /**
     * Sets the progress back to the given channel (-1: none) with nothing done.
     */
    protected void resetChannelsTo(int channel, TaskContext c) {
        c.setProgress(channel, 0, 0);
    }

    /**
     * Loads the file's info and marks it not new when it exists; else marks it new.
     */
    public void checkFileInfo(RemoteFile file, TaskContext c) throws RemoteFsException {
        if (exists(file, c)) {
            fillFileInfo(file, c);
            file.setNew(false);
        } else {
            file.setNew(true);
        }
    }

    /**
     * The USER setting, or "anonymous" when it is empty.
     */
    public static String resolveUser(ConnectionSettings settings, TaskContext c) {
        String user = settings.get(ConnectionSettings.USER);
        return user.length() == 0 ? "anonymous" : user;
    }

    public static void storeUser(ConnectionSettings settings, String user) {
        settings.set(ConnectionSettings.USER, user);
    }

    public abstract boolean exists(RemoteFile file, TaskContext c) throws RemoteFsException;

    public abstract void fillFileInfo(RemoteFile file, TaskContext c) throws RemoteFsException;
}
