/*
 * Wraps the data connection of one FTP transfer, handing out its input stream directly and its
 * output stream behind a HoldableOutputStream.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The data connection of one FTP transfer.
 */
class TransferStream {
    private final ManagedConnection data;
    private HoldableOutputStream out;

    TransferStream(ManagedConnection data) {
        this.data = data;
    }

    public InputStream getInputStream() {
        return data.getInputStream();
    }

    public OutputStream getOutputStream() {
        // Created once on first use, so every caller shares the same wrapper.
        if (out == null) {
            out = new HoldableOutputStream(data.getOutputStream());
        }
        return out;
    }

    public void release() {
        data.close();
    }
}
