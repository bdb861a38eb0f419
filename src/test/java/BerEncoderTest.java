/*
 * Checks that BerEncoder writes a BER NULL for null and delegates to encodables and convertibles.
 * Any other object is refused with an IOException.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import org.junit.Test;

public class BerEncoderTest {
    static final BerEncodable TWO_NULLS = new BerEncodable() {
        public void encode(BerEncoder encoder) {
            encoder.writeNull();
            encoder.writeNull();
        }
    };

    @Test
    public void encodesNullEncodableAndConvertible() throws IOException {
        BerEncoder encoder = new BerEncoder();
        encoder.encode(null);
        encoder.encode(TWO_NULLS);
        encoder.encode(new BerConvertible() {
            public BerEncodable toBerEncodable() { return TWO_NULLS; }
        });
        // A BER NULL is tag 5 with length 0. One comes from null and two each from the encodable
        // and the convertible, so five NULLs make 10 bytes.
        assertArrayEquals(new byte[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0}, encoder.toByteArray());
    }

    @Test(expected = IOException.class)
    public void refusesOtherObjects() throws IOException {
        new BerEncoder().encode("text");
    }
}
