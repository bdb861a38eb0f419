import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FtpFileSystem against Apache FtpServer on 127.0.0.1, with a home folder of its own. */
public class FtpTest {
    /**
     * Created before startServer runs, since the users' home directory is taken from it.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    static DefaultFtpServer server;
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, which is read back after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        ConnectionConfigFactory limits = new ConnectionConfigFactory();
        // Tests open many connections without waiting for old ones to close, so the login limit is
        // raised.
        limits.setMaxLogins(100);
        factory.setConnectionConfig(limits.createConnectionConfig());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getRoot().getAbsolutePath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        factory.getUserManager().save(user);
        // The same user object is saved again under a second name; the save keyed by name keeps
        // both users.
        user.setName("reader"); // the same home, without write permission
        user.setAuthorities(Arrays.<Authority>asList());
        factory.getUserManager().save(user);
        server = (DefaultFtpServer) factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static ConnectionSettings settings(String listType, String password) {
        ConnectionSettings s = new ConnectionSettings();
        s.set(ConnectionSettings.ADDRESS, "127.0.0.1:" + port);
        s.set(ConnectionSettings.USER, "tester");
        s.set(ConnectionSettings.PASSWORD, password);
        s.set(ConnectionSettings.LIST_TYPE, listType);
        return s;
    }

    /**
     * getRoot is what makes the connection here, so the returned file system is already connected.
     */
    static FtpFileSystem connect(String listType) throws RemoteFsException {
        FtpFileSystem fs = new FtpFileSystem(settings(listType, "secret"));
        fs.getRoot(new TaskContext());
        return fs;
    }

    /**
     * Walks the path one name at a time from the root, so "a/b" gives the root's child a and its
     * child b.
     */
    static RemoteFile remote(FtpFileSystem fs, String path) throws RemoteFsException {
        RemoteFile f = fs.getRoot(new TaskContext());
        for (String name : path.split("/")) {
            f = fs.createFile(f, name);
        }
        return f;
    }

    static File local(String path, String content) throws IOException {
        File f = new File(home.getRoot(), path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return f;
    }

    static String content(String path) throws IOException {
        return new String(Files.readAllBytes(new File(home.getRoot(), path).toPath()), "UTF-8");
    }

    /**
     * Renders each file as name:type:length:infoLoaded, with no length for non-files, and sorts
     * the list so the server's listing order doesn't matter.
     */
    static String names(RemoteFile[] files) {
        Vector v = new Vector();
        for (RemoteFile f : files) {
            v.addElement(f.getName() + ":" + f.getType() + ":" + (f.isFile() ? f.getLength() : "") + ":" + f.isInfoLoaded());
        }
        java.util.Collections.sort(v);
        return v.toString();
    }

    /**
     * A 3-byte buffer forces several reads per file; readData returns -1 at the end.
     */
    static String read(FtpFileSystem fs, TaskContext c) throws RemoteFsException {
        StringBuilder text = new StringBuilder();
        byte[] buf = new byte[3];
        for (int n; (n = fs.readData(buf, buf.length, c)) != -1; ) {
            text.append(new String(buf, 0, n));
        }
        return text.toString();
    }

    /**
     * Reads the server's current connection count, which lags behind client-side closes.
     */
    static int connections() {
        return server.getServerContext().getFtpStatistics().getCurrentConnectionNumber();
    }

    /** The connection count once the server has closed all but n, waiting up to a second. */
    static int connectionsDownTo(int n) throws InterruptedException {
        for (int i = 0; i < 50 && connections() > n; i++) {
            Thread.sleep(20);
        }
        return connections();
    }

    /** Progress as the caller sees it: "total/value" each time it is set. */
    static class Progress extends TaskContext {
        final Vector steps = new Vector();
        public void setProgress(int channel, int total, int value) {
            super.setProgress(channel, total, value);
            steps.addElement(channel + ":" + total + "/" + value);
        }
    }

    @Test
    public void connectReadsFeaturesAndTakesTheListTypeFromTheSettingElseDetectsIt() throws Exception {
        // The chosen list type is private, so it is read by reflection.
        Field listType = FtpFileSystem.class.getDeclaredField("listType");
        listType.setAccessible(true);
        String[] settings = {"", "UNIX", "WINDOWS", "MLSX"};
        int[] expected = {1, 1, 0, 6}; // the server's MLST check fails, and SYST says UNIX
        for (int i = 0; i < settings.length; i++) {
            FtpFileSystem fs = new FtpFileSystem(settings(settings[i], "secret"));
            assertEquals("/", fs.getRoot(new TaskContext()).toString());
            assertTrue(fs.isConnected() && fs.supportsSizeInfo() && fs.supportsModifiedTime());
            assertEquals(expected[i], listType.getInt(fs));
            fs.disconnect();
        }
    }

    @Test
    public void listsWithMlsd() throws Exception {
        local("m/f1", "abc");
        new File(home.getRoot(), "m/d1").mkdir();
        FtpFileSystem fs = connect("MLSX");
        // MLSD carries type and size in each line, so both entries come back with info loaded and
        // no further commands.
        assertEquals("[d1:1::true, f1:0:3:true]", names(fs.listFiles(remote(fs, "m"), true, new TaskContext())));
    }

    @Test
    public void listsWithListThenSizeAndMdtmPerFileWithProgress() throws Exception {
        File a = local("u/a", "12345");
        local("u/b", "1");
        new File(home.getRoot(), "u/sub").mkdir();
        FtpFileSystem fs = connect("UNIX");
        Progress c = new Progress();
        RemoteFile[] files = fs.listFiles(remote(fs, "u"), true, c);
        // With LIST the subdirectory is left without loaded info, while both files get length and
        // time from per-file commands.
        assertEquals("[a:0:5:true, b:0:1:true, sub:1::false]", names(files));
        // The exact sequence of setProgress calls, starting and ending with channel -1 at 0/0.
        assertEquals("[-1:0/0, 0:13/10, 0:13/10, 0:13/11, 0:13/12, -1:0/0]", c.steps.toString());
        for (RemoteFile f : files) {
            if (f.getName().equals("a")) {
                // The expected time is truncated to whole seconds, matching the precision the
                // server reports.
                assertEquals(a.lastModified() / 1000 * 1000, f.getModified());
            }
        }
    }

    @Test
    public void listingStopsWhenCancelledAndWaitsWhilePaused() throws Exception {
        local("p/a", "1");
        final FtpFileSystem fs = connect("UNIX");
        final RemoteFile dir = remote(fs, "p");
        TaskContext cancelled = new TaskContext();
        cancelled.cancel();
        try {
            fs.listFiles(dir, true, cancelled);
            fail("listed when cancelled");
        } catch (RemoteFsException e) {
            // A cancelled context stops the listing with message "244", which is not severe.
            assertEquals("244", e.getMessage());
            assertFalse(e.isSevere());
        }
        final TaskContext paused = new TaskContext();
        paused.setPaused(true);
        final RemoteFile[][] listed = new RemoteFile[1][];
        Thread lister = new Thread() {
            public void run() {
                try {
                    listed[0] = fs.listFiles(dir, true, paused);
                } catch (RemoteFsException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        lister.start();
        // Still running after 500 ms shows the listing waits while the context is paused.
        lister.join(500);
        assertTrue(lister.isAlive());
        paused.setPaused(false);
        // Unpausing wakes the waiting thread; one entry proves the listing then completed.
        lister.join(5000);
        assertEquals(1, listed[0].length);
    }

    @Test
    public void fillFileInfoLoadsLengthAndTime() throws Exception {
        File local = local("info.txt", "1234");
        FtpFileSystem fs = connect("");
        RemoteFile f = remote(fs, "info.txt");
        fs.fillFileInfo(f, new TaskContext());
        assertTrue(f.isFile() && f.isInfoLoaded());
        assertEquals(4, f.getLength());
        assertEquals(local.lastModified() / 1000 * 1000, f.getModified());
    }

    @Test
    public void existsAsksTheServer() throws Exception {
        local("here.txt", "x");
        FtpFileSystem fs = connect("");
        assertTrue(fs.exists(remote(fs, "here.txt"), new TaskContext()));
        assertFalse(fs.exists(remote(fs, "gone.txt"), new TaskContext()));
    }

    @Test
    public void createsADirectory() throws Exception {
        FtpFileSystem fs = connect("");
        fs.createDirectory(remote(fs, "made"), new TaskContext());
        assertTrue(new File(home.getRoot(), "made").isDirectory());
    }

    @Test
    public void createNewFileGivesANewFileAndRefusesAnExistingName() throws Exception {
        local("taken.txt", "x");
        FtpFileSystem fs = connect("");
        RemoteFile root = fs.getRoot(new TaskContext());
        RemoteFile f = fs.createNewFile(root, "fresh.txt", new TaskContext());
        assertTrue(f.isNew());
        assertEquals("/fresh.txt", f.toString());
        // createNewFile only makes a RemoteFile marked new and writes nothing to the server.
        assertFalse(new File(home.getRoot(), "fresh.txt").exists());
        try {
            fs.createNewFile(root, "taken.txt", new TaskContext());
            fail("created over an existing file");
        } catch (RemoteFsException e) {
            // An existing name is refused with message "185", which is not severe.
            assertEquals("185", e.getMessage());
            assertFalse(e.isSevere());
        }
    }

    @Test
    public void renamesAFile() throws Exception {
        local("old.txt", "x");
        FtpFileSystem fs = connect("");
        fs.renameFile(remote(fs, "old.txt"), "new.txt", new TaskContext());
        assertEquals("x", content("new.txt"));
        assertFalse(new File(home.getRoot(), "old.txt").exists());
    }

    @Test
    public void deletesFilesAndDirectories() throws Exception {
        local("del/f.txt", "x");
        FtpFileSystem fs = connect("");
        RemoteFile dir = remote(fs, "del");
        // Type 1 marks the entry as a directory, so deleteFile removes it as one after its file is
        // gone.
        dir.setType(1);
        fs.deleteFile(remote(fs, "del/f.txt"), new TaskContext());
        fs.deleteFile(dir, new TaskContext());
        assertFalse(new File(home.getRoot(), "del").exists());
    }

    @Test
    public void readsAFileFromAnOffset() throws Exception {
        local("read.txt", "0123456789");
        FtpFileSystem fs = connect("");
        TaskContext c = new TaskContext();
        fs.openForRead(remote(fs, "read.txt"), 3, c);
        assertEquals("3456789", read(fs, c));
        fs.closeRead(c);
        assertTrue(fs.exists(remote(fs, "read.txt"), c)); // the transfer's final reply was taken
    }

    @Test
    public void writesAndAppends() throws Exception {
        FtpFileSystem fs = connect("");
        TaskContext c = new TaskContext();
        fs.openForWrite(remote(fs, "w.txt"), true, false, c, 0, false);
        fs.writeData("hello".getBytes(), 5, c);
        fs.closeWrite(c);
        assertEquals("hello", content("w.txt"));
        fs.openForWrite(remote(fs, "w.txt"), false, true, c, 0, false);
        // Only the first 6 of 7 bytes are written, so the "!" is dropped and the result is "hello
        // world".
        fs.writeData(" world!".getBytes(), 6, c);
        fs.closeWrite(c);
        assertEquals("hello world", content("w.txt"));
    }

    @Test
    public void readAndWriteTogetherUseASecondConnection() throws Exception {
        local("both.txt", "source");
        FtpFileSystem fs = connect("");
        TaskContext c = new TaskContext();
        int before = connections();
        fs.openForRead(remote(fs, "both.txt"), 0, c);
        fs.openForWrite(remote(fs, "copy.txt"), true, false, c, 0, false);
        // Writing while a read is open needs a second server connection.
        assertEquals(before + 1, connections());
        // Reads "source" through the first connection and writes its 6 bytes through the second.
        fs.writeData(read(fs, c).getBytes(), 6, c);
        fs.closeWrite(c);
        fs.closeRead(c);
        assertEquals("source", content("copy.txt"));
    }

    @Test
    public void aSecondConnectionWhoseFileDoesNotOpenIsClosed() throws Exception {
        local("open.txt", "open");
        ConnectionSettings s = settings("", "secret");
        // "reader" shares the home folder but has no write permission, so the second connection's
        // open fails.
        s.set(ConnectionSettings.USER, "reader");
        FtpFileSystem fs = new FtpFileSystem(s);
        TaskContext c = new TaskContext();
        // The count is taken before fs connects, so before + 1 means only fs's main connection
        // remains.
        int before = connections();
        fs.openForRead(remote(fs, "open.txt"), 0, c);
        try {
            fs.openForWrite(remote(fs, "refused.txt"), true, false, c, 0, false);
            fail("wrote without permission");
        } catch (RemoteFsException expected) {
        }
        fs.closeRead(c);
        // After closeRead, the failed second connection must also have been closed.
        assertEquals(before + 1, connectionsDownTo(before + 1));
    }

    @Test
    public void resolvesALinkToItsTargetsLength() throws Exception {
        local("target.txt", "1234567");
        FtpFileSystem fs = connect("UNIX");
        RemoteFile link = remote(fs, "link");
        // Type 2 marks a link; resolving loads its target's length into the link itself.
        link.setType(2);
        link.setLinkTarget(remote(fs, "target.txt"));
        fs.resolveLink(link, new TaskContext());
        assertEquals(7, link.getLength());
        link.setLinkTarget(remote(fs, "nothing.txt"));
        fs.resolveLink(link, new TaskContext());
        // A target that doesn't exist is cleared rather than reported as an error.
        assertNull(link.getLinkTarget());
    }

    @Test
    public void copyAndMoveAreRefused() throws Exception {
        FtpFileSystem fs = new FtpFileSystem(settings("", "secret"));
        // No connection is made: both operations are refused at once with message "192".
        RemoteFile f = fs.createFile(null, "/x");
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    fs.copyFile(f, f, new TaskContext());
                } else {
                    fs.moveFile(f, f, new TaskContext());
                }
                fail("not refused");
            } catch (RemoteFsException e) {
                assertEquals("192", e.getMessage());
            }
        }
    }

    @Test
    public void disconnectAndResetChannelsCloseTheConnection() throws Exception {
        int before = connections();
        FtpFileSystem fs = connect("");
        // resetChannels drops the connection, and the next getRoot reconnects on demand.
        fs.resetChannels();
        assertFalse(fs.isConnected());
        fs.getRoot(new TaskContext());
        assertTrue(fs.isConnected());
        fs.disconnect();
        assertFalse(fs.isConnected());
        assertEquals(before, connectionsDownTo(before));
    }

    @Test
    public void severityIsKeptThroughTheWrappers() throws Exception {
        try {
            // A wrong password gives message "242", which is not severe.
            new FtpFileSystem(settings("", "wrong")).getRoot(new TaskContext());
            fail("logged in with a wrong password");
        } catch (RemoteFsException e) {
            assertEquals("242", e.getMessage());
            assertFalse(e.isSevere());
        }
        ConnectionSettings closed = settings("", "secret");
        // Takes a free port and closes it, so connecting there is refused, which is reported as
        // severe.
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        closed.set(ConnectionSettings.ADDRESS, "127.0.0.1:" + s.getLocalPort());
        s.close();
        try {
            new FtpFileSystem(closed).getRoot(new TaskContext());
            fail("connected to a closed port");
        } catch (RemoteFsException e) {
            assertTrue(e.isSevere());
        }
    }

    @Test
    public void channelLoadsInfoWithMlstAndDetectsUnix() throws Exception {
        File f = local("ml/i.txt", "123");
        FtpFileSystem fs = new FtpFileSystem(settings("", "secret"));
        // Drives an FtpChannel directly, outside the file system's own connection handling.
        FtpChannel channel = new FtpChannel(false, fs);
        channel.connect("127.0.0.1:" + port, "tester", "secret", new TaskContext());
        RemoteFile dir = fs.createFile(fs.createFile(null, "/"), "ml");
        RemoteFile file = fs.createFile(dir, "i.txt");
        channel.loadInfo(file, true, false, false, new TaskContext());
        assertEquals(3, file.getLength());
        assertEquals(f.lastModified() / 1000 * 1000, file.getModified());
        assertTrue(channel.exists(file, true, false, new TaskContext()));
        assertFalse(channel.exists(fs.createFile(dir, "no"), true, false, new TaskContext()));
        // After MLST answered, detection still yields 1 because SYST reports UNIX.
        assertEquals(1, channel.detectListType());
        channel.quit();
    }

    @Test
    public void parsesUnixWindowsAndMlsdLines() throws Exception {
        FtpFileSystem fs = new FtpFileSystem(new ConnectionSettings());
        FtpChannel channel = new FtpChannel(false, fs);
        RemoteFile dir = fs.createFile(fs.createFile(null, "/"), "d");
        channel.setListType(1);
        // The "total" header and the ".." entry yield null and are skipped.
        assertNull(channel.parse(dir, "total 8"));
        assertNull(channel.parse(dir, "drwxr-xr-x   2 u g 4096 Jan  5 12:30 .."));
        // Everything after the time field is the name, spaces included.
        RemoteFile f = channel.parse(dir, "-rw-r--r--   1 u g 1234 Mar 15  2020 a name.txt");
        assertEquals("/d/a name.txt:0:1234", f + ":" + f.getType() + ":" + f.getLength());
        // GregorianCalendar months start at 0, so 2 is March. A line with a year and no time gives
        // midnight local time.
        assertEquals(new java.util.GregorianCalendar(2020, 2, 15).getTimeInMillis(), f.getModified());
        f = channel.parse(dir, "drwxr-xr-x   2 u g 4096 Jan  5 12:30 sub");
        assertEquals("/d/sub:1", f + ":" + f.getType());
        // A relative link target is joined to the listed directory as written, and its name is the
        // last path part.
        f = channel.parse(dir, "lrwxrwxrwx   1 u g    7 Jan  5 12:30 up -> ../x/t.txt");
        assertEquals("/d/up:2", f + ":" + f.getType());
        assertEquals("/d/../x/t.txt", f.getLinkTarget().toString());
        assertEquals("t.txt", f.getLinkTarget().getName());
        f = channel.parse(dir, "lrwxrwxrwx   1 u g    7 Jan  5 12:30 abs -> /etc/hosts");
        // An absolute target ignores the listed directory.
        assertEquals("/etc", f.getLinkTarget().getParent().toString());

        channel.setListType(0);
        // A two-digit year 20 is read as 2020, and 01:05PM becomes 13:05.
        f = channel.parse(dir, "03-15-20  01:05PM       <DIR>          My Dir");
        assertEquals("/d/My Dir:1", f + ":" + f.getType());
        assertEquals(new java.util.GregorianCalendar(2020, 2, 15, 13, 5).getTimeInMillis(), f.getModified());
        // 12:05AM is the hour after midnight, so it becomes 0:05.
        f = channel.parse(dir, "03-15-2020  12:05AM                 99 w.txt");
        assertEquals("/d/w.txt:0:99", f + ":" + f.getType() + ":" + f.getLength());
        assertEquals(new java.util.GregorianCalendar(2020, 2, 15, 0, 5).getTimeInMillis(), f.getModified());

        channel.setListType(6);
        // The cdir entry describes the listed directory itself and is skipped.
        assertNull(channel.parse(dir, "type=cdir;modify=20200315130500; /d"));
        // Fact names match regardless of case, and the name after "; " keeps its spaces.
        f = channel.parse(dir, "Type=file;Size=42;Modify=20200315130500; m f.txt");
        assertEquals("/d/m f.txt:0:42", f + ":" + f.getType() + ":" + f.getLength());
        // The modify fact is read as UTC: 2020-03-15 13:05:00 UTC is 1584277500000 ms, unlike LIST
        // times, which the test compares against local-time calendars.
        assertEquals(1584277500000L, f.getModified());
        f = channel.parse(dir, "type=dir;modify=20200315130500; sd");
        assertEquals(1, f.getType());
    }
}
