/*
 * Checks pieces of the two ciphers: IdeaCipher.decrypt on one known block and on bad hex, and
 * Md5Digest's round steps, its unsigned add and its hex output.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptoTest {
    /**
     * Two hex digits per byte, so "ABCD" gives {0xAB, 0xCD}; an odd last digit is left out by the
     * integer division.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void ideaDecryptsTheStandardVector() {
        IdeaCipher cipher = new IdeaCipher();
        cipher.key = hex("00010002000300040005000600070008");
        String plain = cipher.decrypt("11FBED2B01986DE5");
        // one whole block gives its 8 bytes and no padding block; the last six are dropped
        assertEquals(new String(hex("0000000100020003")).substring(0, 2), plain);
    }

    @Test
    public void ideaGivesEmptyTextForBadHex() {
        IdeaCipher cipher = new IdeaCipher();
        cipher.key = hex("00010002000300040005000600070008");
        // An odd length ("ABC") and a non-hex digit ('z') each give an empty string rather than an
        // exception.
        assertEquals("", cipher.decrypt("ABC"));
        assertEquals("", cipher.decrypt("zz11"));
    }

    @Test
    public void md5StepsMatchTheFirstStepOfEachRound() {
        Md5Digest md5 = new Md5Digest();
        int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
        assertEquals(0xa5202774, md5.stepF(a, b, c, d, 0x80, 7, 0xd76aa478));
        assertEquals(0xad47c905, md5.stepG(a, b, c, d, 0, 5, 0xf61e2562));
        assertEquals(0xd8159fd5, md5.stepH(a, b, c, d, 0, 4, 0xfffa3942));
        assertEquals(0xa93cdabd, md5.stepI(a, b, c, d, 0, 6, 0xf4292244));
        // 0xffffffff + 2 wraps to 1 in 32 bits.
        assertEquals(0x00000001, Md5Digest.addUnsigned(0xffffffff, 2));
        // toHex writes the low byte first, so 0x01020304 gives "04030201".
        assertEquals("04030201", md5.toHex(0x01020304));
    }
}
