/**
 * Accumulates bytes by clearing, appending or replacing, and keeps a separate digest.
 */
public interface DataBuffer {
    public void clear();
    public void append(byte[] buf);
    public void setData(byte[] buf);
    public byte[] getData();
    public void setDigest(byte[] md);
    public byte[] getDigest();
}
