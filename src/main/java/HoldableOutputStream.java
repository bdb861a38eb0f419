/*
 * Wraps an output stream so that writes can be kept in memory while holding is on, then sent on in
 * one burst. When not holding, writes go straight through; turning holding off drains the buffer
 * in write order and flushes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that, while holding, keeps what is written; setHolding(false) sends it and
 * flushes.
 */
class HoldableOutputStream extends OutputStream {
    private final OutputStream out;
    private final ByteArrayOutputStream held = new ByteArrayOutputStream();
    private boolean holding = false;

    HoldableOutputStream(OutputStream out) {
        this.out = out;
    }

    public void setHolding(boolean holding) throws IOException {
        this.holding = holding;
        // Turning holding off, even when it is already off, sends and empties the buffer, so held
        // bytes are never sent twice.
        if (!holding) {
            held.writeTo(out);
            held.reset();
            out.flush();
        }
    }

    public void write(int b) throws IOException {
        if (holding) {
            held.write(b);
        } else {
            out.write(b);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (holding) {
            held.write(b, off, len);
        } else {
            out.write(b, off, len);
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        // Releasing first makes held bytes reach the stream before it closes.
        setHolding(false);
        out.close();
    }
}
