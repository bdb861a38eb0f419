import java.io.ByteArrayOutputStream;

/**
 * Writes BER into its own byte buffer.
 */
public class BerWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeNull() {
        out.write(0x05);
        out.write(0x00);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
