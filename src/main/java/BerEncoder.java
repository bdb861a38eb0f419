import java.io.IOException;

public class BerEncoder extends BerWriter {
    /**
     * Null is written as a BER null. Any other object must be BerEncodable or BerConvertible, or
     * an IOException is thrown.
     */
    public void encode(Object obg) throws IOException {
        if (obg == null) {
            super.writeNull();
        }
        else if (obg instanceof BerEncodable) {
            ((BerEncodable) obg).encode(this);
        }
        else if (obg instanceof BerConvertible) {
            ((BerConvertible) obg).toBerEncodable().encode(this);
        }
        else {
            throw new IOException("object not BEREncodable");
        }
    }
}
