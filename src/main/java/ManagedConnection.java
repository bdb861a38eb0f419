import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A socket connection and its streams. Closing happens on a thread of its own, so a close that
 * blocks doesn't hold the caller.
 */
class ManagedConnection {
    private final StreamConnection connection;
    private final InputStream in;
    private final OutputStream out;

    ManagedConnection(String host, int port) throws IOException {
        connection = (StreamConnection) Connector.open("socket://" + host + ":" + port);
        in = connection.openInputStream();
        out = connection.openOutputStream();
    }

    InputStream getInputStream() {
        return in;
    }

    OutputStream getOutputStream() {
        return out;
    }

    void close() {
        new Thread(new ConnectionCloser(this)).start();
    }

    static void closeNow(ManagedConnection c) {
        c.closeNow();
    }

    private void closeNow() {
        try {
            in.close();
            out.close();
            connection.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
