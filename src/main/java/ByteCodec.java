/**
 * Exposes a byte array to read and replace, plus an encode flag.
 */
public interface ByteCodec {
    public byte[] getBytes();

    public void setBytes(byte[] data);

    public void setActive(boolean encode);
}
