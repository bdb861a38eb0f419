import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * One FTP connection: the control connection, and a passive data connection for each listing
 * and transfer. Command lines are UTF-8, else ISO-8859-1, or the platform's default encoding.
 * A negative reply gives a RemoteFsException that is not severe; a broken connection a severe
 * one.
 */
class FtpChannel {
    private static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";
    private final boolean maxpts;
    private final RemoteFileSystem fs;
    private boolean utf8 = false;
    private boolean defaultEncoding = false;
    private boolean nocrowd = false;
    /** 0 WINDOWS, 1 UNIX, 6 MLSX */
    private int listType = 1;
    private String host;
    private ManagedConnection control;
    private String workingDirectory;
    private int replyCode;

    FtpChannel(boolean maxpts, RemoteFileSystem fs) {
        this.maxpts = maxpts;
        this.fs = fs;
    }

    void setUtf8(boolean utf8) {
        this.utf8 = utf8;
    }

    void setEncodingOptions(boolean defaultEncoding, boolean nocrowd) {
        this.defaultEncoding = defaultEncoding;
        this.nocrowd = nocrowd;
    }

    void setListType(int listType) {
        this.listType = listType;
    }

    /**
     * Connects to address (host or host:port), logs in, sets binary type and asks for the working
     * directory: it is asked once here, since a transfer may hold this connection later.
     */
    void connect(String address, String user, String pass, TaskContext c) throws RemoteFsException {
        int colon = address.indexOf(':');
        host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 21 : Integer.parseInt(address.substring(colon + 1));
        try {
            control = new ManagedConnection(host, port);
        } catch (IOException e) {
            throw new RemoteFsException(address, e, true);
        }
        check(readReply(), 2);
        String login = sendCommand("USER " + user, true);
        if (replyCode == 331) {
            login = sendCommand("PASS " + pass, true);
        }
        check(login, 2);
        command("TYPE I", 2);
        String pwd = command("PWD", 2);
        workingDirectory = pwd.substring(pwd.indexOf('"') + 1, pwd.lastIndexOf('"'));
    }

    String getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * The FEAT reply, or null when the server refuses FEAT.
     */
    String getFeatures() throws RemoteFsException {
        String reply = sendCommand("FEAT", true);
        return replyCode == 211 ? reply : null;
    }

    /**
     * 0 (WINDOWS) when the SYST reply names Windows, else 1 (UNIX).
     */
    int detectListType() throws RemoteFsException {
        return sendCommand("SYST", true).toLowerCase().indexOf("windows") >= 0 ? 0 : 1;
    }

    /**
     * Sends a command line; with read, returns its reply, else null.
     */
    String sendCommand(String cmd, boolean read) throws RemoteFsException {
        try {
            OutputStream out = control.getOutputStream();
            out.write(encode(cmd + "\r\n"));
            out.flush();
        } catch (IOException e) {
            throw new RemoteFsException(cmd, e, true);
        }
        return read ? readReply() : null;
    }

    /**
     * Reads a reply, all the lines of a multi-line one, joined by '\n'.
     */
    String readReply() throws RemoteFsException {
        try {
            String line = readLine();
            StringBuffer reply = new StringBuffer(line);
            if (line.length() > 3 && line.charAt(3) == '-') {
                String last = line.substring(0, 3) + " ";
                do {
                    line = readLine();
                    reply.append('\n').append(line);
                } while (!line.startsWith(last));
            }
            replyCode = Integer.parseInt(line.substring(0, 3));
            return reply.toString();
        } catch (IOException e) {
            throw new RemoteFsException("reply", e, true);
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        InputStream in = control.getInputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return decode(line.toByteArray());
    }

    private byte[] encode(String s) throws IOException {
        return defaultEncoding ? s.getBytes() : s.getBytes(utf8 ? "UTF-8" : "ISO-8859-1");
    }

    private String decode(byte[] b) throws IOException {
        return defaultEncoding ? new String(b) : new String(b, utf8 ? "UTF-8" : "ISO-8859-1");
    }

    private String command(String cmd, int expected) throws RemoteFsException {
        return check(sendCommand(cmd, true), expected);
    }

    /**
     * Throws unless the last reply code starts with the expected digit.
     */
    private String check(String reply, int expected) throws RemoteFsException {
        if (replyCode / 100 != expected) {
            throw new RemoteFsException(String.valueOf(replyCode), reply);
        }
        return reply;
    }

    /**
     * Opens a passive data connection, then sends rest (unless null) and the transfer command.
     */
    private ManagedConnection openData(String rest, String cmd) throws RemoteFsException {
        String reply = command("PASV", 2);
        // 227 Entering Passive Mode (h1,h2,h3,h4,p1,p2); the host is the control connection's
        String numbers = reply.substring(reply.indexOf('(') + 1, reply.indexOf(')'));
        int last = numbers.lastIndexOf(',');
        int before = numbers.lastIndexOf(',', last - 1);
        int port = Integer.parseInt(numbers.substring(before + 1, last).trim()) * 256
                + Integer.parseInt(numbers.substring(last + 1).trim());
        ManagedConnection data;
        try {
            data = new ManagedConnection(host, port);
        } catch (IOException e) {
            throw new RemoteFsException(cmd, e, true);
        }
        try {
            if (rest != null) {
                command(rest, 3);
            }
            command(cmd, 1);
        } catch (RemoteFsException e) {
            data.close();
            throw e;
        }
        return data;
    }

    /**
     * Lists a directory with MLSD or LIST, without "." and "..".
     */
    RemoteFile[] list(RemoteFile dir, TaskContext c) throws RemoteFsException {
        ManagedConnection data = openData(null, (listType == 6 ? "MLSD " : "LIST ") + dir);
        Vector files = new Vector();
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = data.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                text.write(buf, 0, n);
            }
            String lines = decode(text.toByteArray());
            for (int start = 0, end; start < lines.length(); start = end + 1) {
                end = lines.indexOf('\n', start);
                if (end < 0) {
                    end = lines.length();
                }
                String line = lines.substring(start, end);
                RemoteFile f = parse(dir, line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
                if (f != null) {
                    files.addElement(f);
                }
            }
        } catch (IOException e) {
            throw new RemoteFsException("LIST", e, true);
        } finally {
            data.close();
        }
        finishRead();
        RemoteFile[] result = new RemoteFile[files.size()];
        files.copyInto(result);
        return result;
    }

    /**
     * The file that a listing line in the channel's list type names, or null for other lines.
     */
    RemoteFile parse(RemoteFile dir, String line) {
        if (listType == 6) {
            int space = line.indexOf(' ');
            RemoteFile f = space < 0 ? null : named(dir, line.substring(space + 1));
            return f != null && facts(f, line.substring(0, space)) ? f : null;
        }
        if (listType == 0) {
            // 01-31-24  09:05PM  <DIR>  name, or the size in place of <DIR>
            String[] f = fields(line, 3);
            RemoteFile file = f == null ? null : named(dir, f[3]);
            if (file == null) {
                return null;
            }
            file.setType(f[2].equals("<DIR>") ? 1 : 0);
            if (file.isFile()) {
                file.setLength(Long.parseLong(f[2]));
            }
            int year = number(f[0], 6, f[0].length());
            year += year < 70 ? 2000 : year < 100 ? 1900 : 0;
            int hour = number(f[1], 0, 2);
            String half = f[1].toUpperCase();
            if (half.endsWith("AM") || half.endsWith("PM")) {
                hour = hour % 12 + (half.endsWith("PM") ? 12 : 0);
            }
            file.setModified(time(TimeZone.getDefault(), year, number(f[0], 0, 2) - 1, number(f[0], 3, 5),
                    hour, number(f[1], 3, 5), 0));
            return file;
        }
        // -rw-r--r-- 1 owner group 1234 Jan 31 09:05 name, or a year in place of the time;
        // a link's name is "name -> target"
        String[] f = fields(line, 8);
        if (f == null) {
            return null;
        }
        char kind = f[0].charAt(0);
        String name = f[8];
        String target = null;
        int arrow = name.indexOf(" -> ");
        if (kind == 'l' && arrow >= 0) {
            target = name.substring(arrow + 4);
            name = name.substring(0, arrow);
        }
        RemoteFile file = named(dir, name);
        if (file == null) {
            return null;
        }
        file.setType(kind == 'd' ? 1 : kind == 'l' ? 2 : 0);
        file.setLength(Long.parseLong(f[4]));
        int month = MONTHS.indexOf(f[5]) / 3;
        int day = Integer.parseInt(f[6]);
        TimeZone zone = TimeZone.getDefault();
        int colon = f[7].indexOf(':');
        if (colon < 0) {
            file.setModified(time(zone, Integer.parseInt(f[7]), month, day, 0, 0, 0));
        } else {
            // no year: the last such date that is not in the future
            int hour = number(f[7], 0, colon);
            int minute = number(f[7], colon + 1, f[7].length());
            int year = Calendar.getInstance(zone).get(Calendar.YEAR);
            long t = time(zone, year, month, day, hour, minute, 0);
            if (t > System.currentTimeMillis() + 86400000L) {
                t = time(zone, year - 1, month, day, hour, minute, 0);
            }
            file.setModified(t);
        }
        if (target != null) {
            if (!target.startsWith("/")) {
                target = fs.createFile(dir, target).toString();
            }
            int slash = target.lastIndexOf('/');
            file.setLinkTarget(fs.createFile(fs.createFile(null, slash == 0 ? "/" : target.substring(0, slash)),
                    target.substring(slash + 1)));
        }
        return file;
    }

    private RemoteFile named(RemoteFile dir, String name) {
        return name.equals(".") || name.equals("..") ? null : fs.createFile(dir, name);
    }

    /**
     * The first n blank-separated fields of line and, last, the rest of the line after its
     * blanks; null when the line has fewer.
     */
    private static String[] fields(String line, int n) {
        String[] f = new String[n + 1];
        int pos = 0;
        for (int i = 0; i <= n; i++) {
            while (pos < line.length() && line.charAt(pos) == ' ') {
                pos++;
            }
            int end = i < n ? line.indexOf(' ', pos) : line.length();
            if (end <= pos) {
                return null;
            }
            f[i] = line.substring(pos, end);
            pos = end;
        }
        return f;
    }

    /**
     * Sets the type, size and modify facts of an MLSx entry on f; false for the entries of the
     * listed directory itself and its parent.
     */
    private static boolean facts(RemoteFile f, String facts) {
        facts = facts.toLowerCase();
        for (int start = 0, end; (end = facts.indexOf(';', start)) >= 0; start = end + 1) {
            String fact = facts.substring(start, end);
            String value = fact.substring(fact.indexOf('=') + 1);
            if (fact.startsWith("type=")) {
                if (value.equals("cdir") || value.equals("pdir")) {
                    return false;
                }
                f.setType(value.equals("dir") ? 1 : 0);
            } else if (fact.startsWith("size=")) {
                f.setLength(Long.parseLong(value));
            } else if (fact.startsWith("modify=")) {
                f.setModified(utcTime(value));
            }
        }
        return true;
    }

    private static int number(String s, int from, int to) {
        return Integer.parseInt(s.substring(from, to));
    }

    /**
     * A time as YYYYMMDDhhmmss, in UTC.
     */
    private static long utcTime(String t) {
        return time(TimeZone.getTimeZone("GMT"), number(t, 0, 4), number(t, 4, 6) - 1, number(t, 6, 8),
                number(t, 8, 10), number(t, 10, 12), number(t, 12, 14));
    }

    private static long time(TimeZone zone, int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance(zone);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime().getTime();
    }

    /**
     * Loads type, length and modified time: from MLST, else from the parent's listing and then
     * SIZE and MDTM where they are supported.
     */
    void loadInfo(RemoteFile file, boolean mlst, boolean mdtm, boolean size, TaskContext c) throws RemoteFsException {
        if (mlst) {
            String reply = command("MLST " + file, 2);
            // the entry is the reply's second line, which should, but may not, start with a blank
            String entry = reply.substring(reply.indexOf('\n') + 1).trim();
            facts(file, entry.substring(0, entry.indexOf(' ')));
            return;
        }
        RemoteFile found = find(file, c);
        if (found == null) {
            throw new RemoteFsException("not found", file.toString());
        }
        file.setType(found.getType());
        file.setLength(found.getLength());
        file.setModified(found.getModified());
        file.setLinkTarget(found.getLinkTarget());
        if (file.isFile() && size) {
            loadSize(file);
        }
        if (file.isFile() && mdtm) {
            loadModifiedTime(file);
        }
    }

    private RemoteFile find(RemoteFile file, TaskContext c) throws RemoteFsException {
        RemoteFile[] files = list(file.getParent(), c);
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equals(file.getName())) {
                return files[i];
            }
        }
        return null;
    }

    boolean exists(RemoteFile file, boolean mlst, boolean mdtm, TaskContext c) throws RemoteFsException {
        if (mlst) {
            sendCommand("MLST " + file, true);
            return replyCode / 100 == 2;
        }
        return find(file, c) != null;
    }

    void loadSize(RemoteFile file) throws RemoteFsException {
        file.setLength(Long.parseLong(command("SIZE " + file, 2).substring(4).trim()));
    }

    void loadModifiedTime(RemoteFile file) throws RemoteFsException {
        file.setModified(utcTime(command("MDTM " + file, 2).substring(4).trim()));
    }

    void makeDirectory(String path) throws RemoteFsException {
        command("MKD " + path, 2);
    }

    void rename(String from, String to) throws RemoteFsException {
        command("RNFR " + from, 3);
        command("RNTO " + to, 2);
    }

    void delete(RemoteFile file) throws RemoteFsException {
        command((file.isDirectory() ? "RMD " : "DELE ") + file, 2);
    }

    /**
     * Sets the file's modified time to now; fails when the file is missing.
     */
    void touch(RemoteFile file) throws RemoteFsException {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int[] parts = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                Calendar.MINUTE, Calendar.SECOND };
        StringBuffer cmd = new StringBuffer("MFMT ");
        for (int i = 0; i < parts.length; i++) {
            int v = now.get(parts[i]) + (parts[i] == Calendar.MONTH ? 1 : 0);
            cmd.append(v < 10 ? "0" : "").append(v);
        }
        command(cmd.append(' ').append(file).toString(), 2);
    }

    TransferStream openRead(RemoteFile file, long pos, TaskContext c) throws RemoteFsException {
        return new TransferStream(openData("REST " + pos, "RETR " + file));
    }

    /**
     * STOR from the start, APPE from any other position.
     */
    TransferStream openWrite(RemoteFile file, long pos, TaskContext c) throws RemoteFsException {
        return new TransferStream(openData(null, (pos == 0 ? "STOR " : "APPE ") + file));
    }

    /**
     * Reads the final reply of a transfer.
     */
    void finishRead() throws RemoteFsException {
        check(readReply(), 2);
    }

    void finishWrite() throws RemoteFsException {
        finishRead();
    }

    void quit() throws RemoteFsException {
        try {
            sendCommand("QUIT", true);
        } finally {
            close();
        }
    }

    void close() {
        if (control != null) {
            control.close();
            control = null;
        }
    }
}
