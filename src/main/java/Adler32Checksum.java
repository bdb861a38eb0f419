public final class Adler32Checksum {
    /**
     * Continues an Adler-32 value adler over len bytes from off. A null buffer returns 1, the
     * Adler-32 start value.
     */
    long update(long adler, byte[] buff, int off, int len) {
        if (buff == null) {
            return 1L;
        }
        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;
        int offset = off;
        int k;
        while (len > 0) {
            // The sums are reduced modulo BASE at least every NMAX bytes, so they never exceed the
            // bound given for NMAX.
            k = len < NMAX ? len : NMAX;
            len -= k;
            // Sixteen bytes per pass; the remaining under 16 are handled one at a time below.
            while (k >= 16) {
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                s1 += (buff[offset++] & 0xff);
                s2 += s1;
                k -= 16;
            }
            if (k != 0) {
                do {
                    s1 += (buff[offset++] & 0xff);
                    s2 += s1;
                } while (--k != 0);
            }
            s1 %= BASE;
            s2 %= BASE;
        }
        // s2 goes in the high 16 bits and s1 in the low. One byte 97 from adler 1 gives s1 = 98, s2
        // = 98, result 0x00620062.
        return (s2 << 16) | s1;
    }

    // largest prime smaller than 65536
    private static final long BASE = 65521L;
    // NMAX is the largest n such that 255n(n+1)/2 + (n+1)(BASE-1) <= 2^32-1
    private static final int NMAX = 5552;
}
