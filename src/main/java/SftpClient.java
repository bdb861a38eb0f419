/*
 * Speaks SFTP version 3 over a pair of streams. The constructor sends INIT and requires a VERSION
 * reply, and openRead sends OPEN and passes the returned handle to a ChunkedInputStream. One
 * PacketBuffer holds each outgoing request and then each incoming reply. A request is built with
 * begin and field puts, then send writes it. A reply is taken with readHeader and then fillBuffer
 * over the same bytes. The static helpers expose the buffer, streams and id counter. Because
 * everything shares that one buffer, requests and replies on a session have to go one at a time.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SFTP version 3 over the two streams of an SFTP session; opens files for reading through
 * ChunkedInputStream. In mode 0 a read request asks for at most 1 KB.
 */
class SftpClient {
    /**
     * Packet type numbers of SFTP v3; SSH_FXF_READ is the pflags value of an OPEN request, not a
     * packet type.
     */
    private static final int SSH_FXP_INIT = 1;
    private static final int SSH_FXP_VERSION = 2;
    private static final int SSH_FXP_OPEN = 3;
    private static final int SSH_FXP_CLOSE = 4;
    private static final int SSH_FXP_READ = 5;
    private static final int SSH_FXP_STATUS = 101;
    private static final int SSH_FXP_HANDLE = 102;
    private static final int SSH_FXF_READ = 1;

    private final InputStream in;
    private final OutputStream out;
    private final int mode;
    // shared by the requests and replies of this session
    private final PacketBuffer buffer = new PacketBuffer(4096);
    /**
     * Each request takes the next id and increments it, so ids start at 1 and grow by one per
     * request.
     */
    private int nextId = 1;

    SftpClient(InputStream in, OutputStream out, int mode) throws IOException {
        this.in = in;
        this.out = out;
        this.mode = mode;
        begin(SSH_FXP_INIT, 3); // the version stands where requests have their id
        send();
        ReplyHeader reply = readHeader(this, buffer, new ReplyHeader(this));
        if (reply.type != SSH_FXP_VERSION) {
            throw new IOException("no SFTP version reply");
        }
        fillBuffer(this, buffer, reply.length); // extensions, unused
    }

    /**
     * The OPEN request carries the path as a UTF-8 string, the read flag and an empty attribute
     * mask; on a HANDLE reply the handle bytes are read from the refilled buffer.
     */
    ChunkedInputStream openRead(String path, long offset) throws IOException {
        begin(SSH_FXP_OPEN, nextId++);
        buffer.putString(path.getBytes("UTF-8"));
        buffer.putInt(SSH_FXF_READ);
        buffer.putInt(0); // no attributes
        send();
        ReplyHeader reply = readHeader(this, buffer, new ReplyHeader(this));
        // The whole payload is read before the type is checked, so a STATUS reply is fully taken
        // off the stream even when the open fails.
        fillBuffer(this, buffer, reply.length);
        if (reply.type != SSH_FXP_HANDLE) {
            throw new IOException("cannot open " + path);
        }
        return new ChunkedInputStream(this, offset, buffer.getString());
    }

    /**
     * Writes 0 as a length placeholder; send replaces it once the packet's end is known.
     */
    private void begin(int type, int id) {
        buffer.rewind();
        buffer.putInt(0);
        buffer.putByte(type);
        buffer.putInt(id);
    }

    private void send() throws IOException {
        int end = buffer.position;
        buffer.rewind();
        // The length field counts everything after itself, so a 13-byte packet gets length 9.
        buffer.putInt(end - 4);
        out.write(buffer.data, 0, end);
        out.flush();
    }

    static PacketBuffer getBuffer(SftpClient c) {
        return c.buffer;
    }

    static int getMode(SftpClient c) {
        return c.mode;
    }

    static InputStream getInput(SftpClient c) {
        return c.in;
    }

    static void sendRead(SftpClient c, byte[] handle, long offset, int len) throws IOException {
        c.begin(SSH_FXP_READ, c.nextId++);
        c.buffer.putString(handle);
        c.buffer.putLong(offset);
        c.buffer.putInt(len);
        c.send();
    }

    /**
     * A reply starts with 9 bytes: a 4-byte length, 1 type byte and a 4-byte id, read into the
     * start of the buffer.
     */
    static ReplyHeader readHeader(SftpClient c, PacketBuffer buf, ReplyHeader header) throws IOException {
        fillBuffer(c, buf, 9);
        // Subtracting type and id leaves the payload still to read: a length of 14 gives 9 more
        // bytes.
        header.length = buf.getInt() - 5;
        header.type = buf.data[buf.position++] & 0xff;
        header.id = buf.getInt();
        return header;
    }

    /**
     * Reads n bytes to the start of the buffer and rewinds it.
     */
    static void fillBuffer(SftpClient c, PacketBuffer buf, int n) throws IOException {
        fillBytes(c, buf.data, 0, n);
        buf.rewind();
    }

    /**
     * A stream may return fewer bytes than asked, so it loops until len bytes arrive; end of
     * stream before that throws EOFException.
     */
    static void fillBytes(SftpClient c, byte[] dst, int off, int len) throws IOException {
        while (len > 0) {
            int k = c.in.read(dst, off, len);
            if (k < 0) {
                throw new EOFException();
            }
            off += k;
            len -= k;
        }
    }

    static void closeHandle(SftpClient c, byte[] handle, ReplyHeader header) throws IOException {
        c.begin(SSH_FXP_CLOSE, c.nextId++);
        c.buffer.putString(handle);
        c.send();
        readHeader(c, c.buffer, header);
        fillBuffer(c, c.buffer, header.length);
        // A STATUS payload begins with the status code, and only code 0 counts as a successful
        // close.
        if (header.type != SSH_FXP_STATUS || c.buffer.getInt() != 0) {
            throw new IOException("close failed");
        }
    }
}
