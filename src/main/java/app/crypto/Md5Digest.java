package app.crypto;

public final class Md5Digest
{
    private String hexChars;
    
    public Md5Digest() {
        this.hexChars = "0123456789abcdef";
    }
    
    /**
     * Emits the bytes lowest first, high nibble before low, so 0x12345678 becomes "78563412".
     */
    public final String toHex(final int word) {
        String s = "";
        for (int i = 0; i <= 3; ++i) {
            s = new StringBuffer(String.valueOf(s)).append(this.hexChars.charAt(word >> (i << 3) + 4 & 0xF)).append(this.hexChars.charAt(word >> (i << 3) & 0xF)).toString();
        }
        return s;
    }
    
    public static int addUnsigned(final int x, final int y) {
        // The low 31 bits are added, then both sign bits are XORed in, which matches wrapping int
        // addition. For example, 0x80000000 plus 0x80000000 gives 0.
        return (x & Integer.MAX_VALUE) + (y & Integer.MAX_VALUE) ^ (x & 0x80000000) ^ (y & 0x80000000);
    }
    
    // one MD5 operation: b + ((a + f + x + ac) <<< s)
    private static int step(final int f, final int a, final int b, final int x, final int s, final int ac) {
        final int sum = addUnsigned(addUnsigned(a, f), addUnsigned(x, ac));
        // sum >>> 32 - s shifts by 32 - s, so the two shifts together rotate sum left by s bits.
        return addUnsigned(sum << s | sum >>> 32 - s, b);
    }
    
    public final int stepF(final int a, final int b, final int c, final int d, final int x, final int s, final int ac) {
        return step(b & c | ~b & d, a, b, x, s, ac);
    }
    
    public final int stepG(final int a, final int b, final int c, final int d, final int x, final int s, final int ac) {
        return step(b & d | c & ~d, a, b, x, s, ac);
    }
    
    public final int stepH(final int a, final int b, final int c, final int d, final int x, final int s, final int ac) {
        return step(b ^ c ^ d, a, b, x, s, ac);
    }
    
    public final int stepI(final int a, final int b, final int c, final int d, final int x, final int s, final int ac) {
        return step(c ^ (b | ~d), a, b, x, s, ac);
    }
}
