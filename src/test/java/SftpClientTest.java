/*
 * Tests SftpClient against a local sftp-server process, reading the process's stdout through a
 * throttled stream and writing to its stdin. Each test writes seeded random bytes into a temporary
 * folder, opens them by absolute path with openRead, and compares what the ChunkedInputStream
 * returns with those bytes. The budget and maxRead limits let a test split the reply into small
 * reads or end the input early. Because session overwrites the server field, a test calls
 * stopServer before starting a second session.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reads files through OpenSSH's sftp-server, run as a process whose stdout and stdin are the session. */
public class SftpClientTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Holds only the latest process that session started.
     */
    private Process server;
    /** Bytes the session's input gives before it ends. */
    private int budget = Integer.MAX_VALUE;

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /** A session whose input gives at most maxRead bytes a call, as a slow network does. */
    private SftpClient session(int mode, final int maxRead) throws IOException {
        server = new ProcessBuilder("/usr/lib/openssh/sftp-server").start();
        InputStream in = new FilterInputStream(server.getInputStream()) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Once the budget is spent, this returns -1 without touching the process stream,
                // so the client sees the input end.
                if (budget == 0) {
                    return -1;
                }
                // With maxRead 7, a 300-byte request returns at most 7 bytes, and never more than
                // the budget left.
                int n = super.read(b, off, Math.min(Math.min(len, maxRead), budget));
                budget -= n;
                return n;
            }
        };
        return new SftpClient(in, server.getOutputStream(), mode);
    }

    private byte[] file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding with the size makes the content depend only on the size, so a run can be
        // repeated.
        new Random(size).nextBytes(data);
        FileOutputStream out = new FileOutputStream(new File(dir.getRoot(), name));
        out.write(data);
        out.close();
        return data;
    }

    private String path(String name) {
        return new File(dir.getRoot(), name).getAbsolutePath();
    }

    private static byte[] readAll(InputStream in, int chunk) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[chunk];
        // Loops until -1, so the client may return fewer bytes than the buffer holds on any call.
        for (int n; (n = in.read(buf)) != -1; ) {
            all.write(buf, 0, n);
        }
        return all.toByteArray();
    }

    @Test
    public void readsAFileFromAnOffsetThroughChunkedInputStream() throws IOException {
        byte[] data = file("a.bin", 9000);
        SftpClient sftp = session(1, Integer.MAX_VALUE);
        // A 9000-byte file read with an 8192-byte buffer needs at least two reads.
        assertArrayEquals(data, readAll(sftp.openRead(path("a.bin"), 0), 8192));
        // Offset 5000 of 9000 leaves the last 4000 bytes, read here 300 at a time.
        assertArrayEquals(Arrays.copyOfRange(data, 5000, 9000), readAll(sftp.openRead(path("a.bin"), 5000), 300));
    }

    @Test
    public void keepsWhatTheInputDidNotDeliverAsLeftoversInMode0() throws IOException {
        byte[] data = file("b.bin", 5000);
        ChunkedInputStream in = session(0, 7).openRead(path("b.bin"), 1000);
        // Asks for 300 bytes, but the throttled input yields only 7, and the client returns just
        // those.
        assertEquals(7, in.read(new byte[300], 0, 300));
        // Offset 1000 plus the 7 bytes already read gives data[1007]; the & 0xff matches read()'s
        // unsigned result.
        assertEquals(data[1007] & 0xff, in.read());
        byte[] rest = readAll(in, 300);
        // 5000 minus 1008 leaves 3992 bytes.
        assertEquals(3992, rest.length);
        assertArrayEquals(Arrays.copyOfRange(data, 1008, 5000), rest);
    }

    @Test
    public void anInputEndingInsideADataReplyLeavesNoStaleLeftovers() throws IOException {
        byte[] data = file("e.bin", 1000);
        byte[] buf = new byte[300];
        ChunkedInputStream in = session(1, 7).openRead(path("e.bin"), 0);
        budget = 13 + 7 + 5; // reply header and count, then 12 of the 300 data bytes
        assertEquals(7, in.read(buf, 0, 300));
        // The two reads return 7 and 5 bytes, filling the first 12 bytes of buf.
        assertEquals(5, in.read(buf, 7, 293));
        assertArrayEquals(Arrays.copyOf(data, 12), Arrays.copyOf(buf, 12));
        stopServer();
        // The budget is reset before the new session, or its open request would see no input.
        budget = Integer.MAX_VALUE;
        in = session(1, 7).openRead(path("e.bin"), 0);
        budget = 13; // the input ends before the data
        // The input ends before any data arrives, so the read reports end of stream.
        assertEquals(-1, in.read(buf, 0, 300));
        try {
            // A further read must throw, not hand back bytes from the earlier reply.
            in.read(buf, 0, 300);
            fail("read bytes that never arrived");
        } catch (IOException expected) {
        }
    }

    @Test
    public void mode0AsksForAtMost1KbAndOtherModesForMore() throws IOException {
        file("c.bin", 6000);
        // A 4000-byte request yields 1024 bytes in mode 0 but the full 4000 in mode 2.
        assertEquals(1024, session(0, Integer.MAX_VALUE).openRead(path("c.bin"), 0).read(new byte[4000]));
        stopServer();
        assertEquals(4000, session(2, Integer.MAX_VALUE).openRead(path("c.bin"), 0).read(new byte[4000]));
    }

    @Test
    public void endOfFileClosesTheHandleOnceAndTheSessionGoesOn() throws IOException {
        byte[] data = file("d.bin", 100);
        SftpClient sftp = session(1, Integer.MAX_VALUE);
        ChunkedInputStream in = sftp.openRead(path("d.bin"), 0);
        assertEquals(100, in.read(new byte[200]));
        // After the first read has consumed all 100 bytes, the next read returns -1.
        assertEquals(-1, in.read(new byte[200]));
        in.close();
        // Reading after close still returns -1 and does not throw.
        assertEquals(-1, in.read());
        // A second openRead on the same client works, so the session outlives the first handle.
        assertArrayEquals(data, readAll(sftp.openRead(path("d.bin"), 0), 200));
    }

    @Test
    public void errorsGiveIOException() throws IOException {
        SftpClient sftp = session(1, Integer.MAX_VALUE);
        try {
            sftp.openRead(path("missing"), 0);
            fail("opened a missing file");
        } catch (IOException expected) {
        }
        // a directory opens, but reading it gives an error status
        ChunkedInputStream in = sftp.openRead(dir.getRoot().getAbsolutePath(), 0);
        try {
            // The error comes from the first read, not from opening the directory.
            in.read(new byte[10]);
            fail("read a directory");
        } catch (IOException expected) {
        }
    }
}
