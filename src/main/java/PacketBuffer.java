/**
 * The bytes of one SFTP packet, read and written in network byte order from position.
 */
class PacketBuffer {
    public final byte[] data;
    /**
     * The next byte to read or write; getters and putters both advance it, so rewind before
     * reading back what was written.
     */
    int position;

    PacketBuffer(int size) {
        data = new byte[size];
    }

    void rewind() {
        position = 0;
    }

    int getInt() {
        // Big-endian: bytes 00 00 01 02 give 258; masking with 0xff stops negative bytes from
        // sign-extending.
        int v = ((data[position] & 0xff) << 24) | ((data[position + 1] & 0xff) << 16)
                | ((data[position + 2] & 0xff) << 8) | (data[position + 3] & 0xff);
        position += 4;
        return v;
    }

    byte[] getString() {
        // A string is a 4-byte length followed by that many bytes.
        byte[] s = new byte[getInt()];
        System.arraycopy(data, position, s, 0, s.length);
        position += s.length;
        return s;
    }

    void putByte(int b) {
        data[position++] = (byte) b;
    }

    void putInt(int v) {
        putByte(v >>> 24);
        putByte(v >>> 16);
        putByte(v >>> 8);
        putByte(v);
    }

    void putLong(long v) {
        // The high 32 bits go first, then the low ones.
        putInt((int) (v >>> 32));
        putInt((int) v);
    }

    void putString(byte[] s) {
        putInt(s.length);
        System.arraycopy(s, 0, data, position, s.length);
        position += s.length;
    }
}
