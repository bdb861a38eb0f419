/*
 * Encodes an object by its kind: null writes a BER null, encodable objects write themselves into
 * this writer, convertible objects convert and then write themselves, and anything else fails with
 * IOException.
 */
import java.io.IOException;

public class BerEncoder extends BerWriter {
    public void encode(Object obj) throws IOException {
        if (obj == null) {
            super.writeNull();
        }
        else if (obj instanceof BerEncodable) {
            ((BerEncodable) obj).encode(this);
        }
        else if (obj instanceof BerConvertible) {
            ((BerConvertible) obj).toBerEncodable().encode(this);
        }
        else {
            throw new IOException("object not BEREncodable");
        }
    }
}
