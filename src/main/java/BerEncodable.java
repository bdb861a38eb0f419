/*
 * Marks an object that writes its own BER form through an encoder.
 */
import java.io.IOException;

public interface BerEncodable {
    public void encode(BerEncoder encoder) throws IOException;
}
