/*
 * Checks Adler32Checksum against java.util.zip.Adler32 on an offset range longer than several
 * 5552-byte blocks. It also checks that chaining two updates equals one, and that a null buffer
 * yields the start value 1.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.zip.Adler32;
import org.junit.Test;

public class Adler32ChecksumTest {
    @Test
    public void matchesJavaUtilZipAcrossMoreThanNmaxBytesAndInParts() {
        byte[] data = new byte[3 * 5552 + 21];
        new Random(7).nextBytes(data);
        // A long run of 0xff bytes makes the running sums as large as possible, which exercises
        // the modulo reduction between blocks.
        for (int i = 0; i < 6000; i++) {
            data[i] = (byte) 0xff;
        }
        Adler32 expected = new Adler32();
        expected.update(data, 3, data.length - 3);
        Adler32Checksum checksum = new Adler32Checksum();
        // Adler-32 starts from 1.
        long whole = checksum.update(1L, data, 3, data.length - 3);
        assertEquals(expected.getValue(), whole);
        // Feeding the first call's result back in as the start value must give the same checksum
        // as one call over the whole range.
        long parts = checksum.update(checksum.update(1L, data, 3, 100), data, 103, data.length - 103);
        assertEquals(whole, parts);
    }

    @Test
    public void nullBufferGivesTheStartValue() {
        // The given start value is ignored when the buffer is null.
        assertEquals(1L, new Adler32Checksum().update(0x1234L, null, 0, 5));
    }
}
