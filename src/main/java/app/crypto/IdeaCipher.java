/*
 * Decrypts IDEA-enciphered hex text into a string, one 8-byte block at a time. decrypt parses the
 * hex into bytes and hands them with the key field to cipher. For every block, cipher pads the key
 * to 16 bytes, expands it into 52 encryption subkeys, inverts them into a decryption schedule and
 * runs eight rounds plus an output step. decrypt then turns the bytes into text and drops the
 * tail. All arithmetic stays in 16 bits: additions are modulo 65536, and mulMod and mulInverse
 * work modulo 65537.
 */
package app.crypto;

/**
 * Decrypts hex text under the bytes held in key. An input that is not a whole number of 8-byte
 * blocks is padded before use, so outputs are always whole blocks.
 */
public final class IdeaCipher
{
    /**
     * Only 16 bytes of this are used. A shorter key is filled out to 16 with pad bytes, and a key
     * of 16 or more bytes is cut to its first 16.
     */
    public byte[] key;
    
    // reads a big-endian unsigned 16-bit value
    private static int readShort(final byte[] data, final int offset) {
        // The masks undo the sign extension of Java bytes, so the bytes 0xFF, 0x01 give 65281
        // rather than a negative number.
        return ((data[offset] << 8) & 0xFF00) + (data[offset + 1] & 0xFF);
    }
    
    // writes the low 16 bits of value big-endian
    private static void writeShort(final int value, final byte[] data, final int offset) {
        // Only the low 16 bits reach the array, so callers may pass sums above 0xFFFF and have
        // them reduced modulo 65536.
        data[offset] = (byte)(value >>> 8);
        data[offset + 1] = (byte)value;
    }
    
    /**
     * Always appends 1 to blockSize bytes, each holding the number added, so an input already a
     * multiple of blockSize gains a whole block. Example: 13 bytes with blockSize = 8 become 16,
     * ending in three 3s; 16 bytes become 24, ending in eight 8s.
     */
    private static byte[] pad(final byte[] data, final int blockSize) {
        final int length = data.length;
        final byte[] padded = new byte[(1 + length / blockSize) * blockSize];
        System.arraycopy(data, 0, padded, 0, length);
        for (int padLength = padded.length - length, j = length; j < padded.length; ++j) {
            padded[j] = (byte)padLength;
        }
        return padded;
    }
    
    /**
     * Each block is decrypted on its own, with no chaining between blocks, and the full key
     * schedule is rebuilt for every block. The output is as long as the possibly padded input.
     */
    private byte[] cipher(final byte[] keyBytes, final byte[] input, final boolean mode) {
        // A 16-byte key is padded to 32 here, but the copy below takes only the first 16 bytes, so
        // the extra pad block is never used.
        final byte[] paddedKey = pad(keyBytes, 16);
        // Whole blocks of ciphertext are used as they are; other input is padded to whole blocks.
        final byte[] paddedInput = input.length % 8 == 0 ? input : pad(input, 8);
        final int blocks = paddedInput.length / 8;
        final byte[] output = new byte[paddedInput.length];
        for (int i = 0; i < blocks; ++i) {
            byte[] blockKey = new byte[16];
            final byte[] block = new byte[8];
            System.arraycopy(paddedKey, 0, blockKey, 0, 16);
            System.arraycopy(paddedInput, i << 3, block, 0, 8);
            final byte[] outBlock = new byte[8];
            // expand the 128-bit key into 52 subkeys
            final int[] subkeys = new int[52];
            if (blockKey.length < 16) {
                final byte[] widened = new byte[16];
                System.arraycopy(blockKey, 0, widened, widened.length - blockKey.length, blockKey.length);
                blockKey = widened;
            }
            // The first eight subkeys are the key read as eight big-endian 16-bit words.
            for (int j = 0; j < 8; ++j) {
                subkeys[j] = readShort(blockKey, j << 1);
            }
            // Each later group of eight is the previous 128 bits rotated left by 25: a subkey
            // takes the low 7 bits of one earlier word shifted up 9 and the top 9 bits of the word
            // after it. Positions 6 and 7 of a group wrap to the start of the previous group,
            // hence k-14 and k-15. Eight rounds of six subkeys plus four output subkeys make 52.
            for (int k = 8; k < 52; ++k) {
                if ((k & 0x7) < 6) {
                    subkeys[k] = ((subkeys[k - 7] & 0x7F) << 9 | subkeys[k - 6] >> 7) & 0xFFFF;
                }
                else if ((k & 0x7) == 6) {
                    subkeys[k] = ((subkeys[k - 7] & 0x7F) << 9 | subkeys[k - 14] >> 7) & 0xFFFF;
                }
                else {
                    subkeys[k] = ((subkeys[k - 15] & 0x7F) << 9 | subkeys[k - 14] >> 7) & 0xFFFF;
                }
            }
            // build the inverted (decryption) key schedule, filled from the end
            int src = 0;
            int dst = 52;
            final int[] inverse = new int[52];
            // The first four encryption subkeys become the last four decryption subkeys (entries
            // 48 to 51). Multiplicative ones are inverted modulo 65537 and additive ones are
            // negated modulo 65536.
            int first = mulInverse(subkeys[src++]);
            int second = -subkeys[src++] & 0xFFFF;
            int third = -subkeys[src++] & 0xFFFF;
            int fourth = mulInverse(subkeys[src++]);
            inverse[--dst] = fourth;
            inverse[--dst] = third;
            inverse[--dst] = second;
            inverse[--dst] = first;
            // Each middle step copies the next two multiply subkeys unchanged, then inverts the
            // next four. dst walks down the array, so early encryption rounds feed late decryption
            // rounds.
            for (int round = 1; round < 8; ++round) {
                final int mixFirst = subkeys[src++];
                final int mixSecond = subkeys[src++];
                inverse[--dst] = mixSecond;
                inverse[--dst] = mixFirst;
                first = mulInverse(subkeys[src++]);
                second = -subkeys[src++] & 0xFFFF;
                third = -subkeys[src++] & 0xFFFF;
                fourth = mulInverse(subkeys[src++]);
                // the additive subkeys are swapped for the middle rounds
                inverse[--dst] = fourth;
                inverse[--dst] = second;
                inverse[--dst] = third;
                inverse[--dst] = first;
            }
            // The final six subkeys fill entries 0 to 5, so dst ends at 0 with all 52 entries set.
            // The additive pair is not swapped here, matching the first group.
            final int mixFirst = subkeys[src++];
            final int mixSecond = subkeys[src++];
            inverse[--dst] = mixSecond;
            inverse[--dst] = mixFirst;
            first = mulInverse(subkeys[src++]);
            second = -subkeys[src++] & 0xFFFF;
            third = -subkeys[src++] & 0xFFFF;
            fourth = mulInverse(subkeys[src]);
            inverse[--dst] = fourth;
            inverse[--dst] = third;
            inverse[--dst] = second;
            inverse[--dst] = first;
            // run the eight IDEA rounds plus the output transformation
            int keyIndex = 0;
            int x1 = readShort(block, 0);
            int x2 = readShort(block, 2);
            int x3 = readShort(block, 4);
            int x4 = readShort(block, 6);
            // Each round takes six subkeys: multiply, add, add, multiply on the four words, then
            // two multiply subkeys in the mixing step. The two middle words cross over at the end
            // of the round.
            for (int round = 0; round < 8; ++round) {
                final int y1 = mulMod(x1, inverse[keyIndex++]);
                final int y2 = x2 + inverse[keyIndex++] & 0xFFFF;
                final int y3 = x3 + inverse[keyIndex++] & 0xFFFF;
                final int y4 = mulMod(x4, inverse[keyIndex++]);
                final int oldY2 = y2;
                final int oldY3 = y3;
                final int t = mulMod(y3 ^ y1, inverse[keyIndex++]);
                final int u = mulMod((y2 ^ y4) + t & 0xFFFF, inverse[keyIndex++]);
                final int v = t + u & 0xFFFF;
                x1 = y1 ^ u;
                x4 = y4 ^ v;
                x2 = u ^ oldY3;
                x3 = v ^ oldY2;
            }
            // After eight rounds keyIndex is 48. Pairing x3 with the second word and x2 with the
            // third undoes the last round's crossing, and writeShort trims the additions to 16
            // bits.
            writeShort(mulMod(x1, inverse[keyIndex++]), outBlock, 0);
            writeShort(x3 + inverse[keyIndex++], outBlock, 2);
            writeShort(x2 + inverse[keyIndex++], outBlock, 4);
            writeShort(mulMod(x4, inverse[keyIndex]), outBlock, 6);
            System.arraycopy(outBlock, 0, output, i << 3, 8);
        }
        return output;
    }
    
    // multiplication modulo 65537, where 0 stands for 65536
    private static int mulMod(final int x, final int y) {
        int result;
        // 0 stands for 65536, which is -1 modulo 65537, so the product is 65537 - y. If y is also
        // 0 this gives 65537, and the mask turns it into 1, the correct value of 65536 squared.
        if (x == 0) {
            result = 65537 - y;
        }
        else if (y == 0) {
            result = 65537 - x;
        }
        else {
            // The product can pass Integer.MAX_VALUE, but >>> and the mask read it as unsigned 32
            // bits. Since 65536 is -1 modulo 65537, low - high is the remainder, plus 1 when it
            // goes negative. Example: 2 * 32769 = 65538 gives low 2, high 1, result 1. Likewise
            // 256 * 256 gives low 0, high 1, result 0, standing for 65536.
            final int product = x * y;
            final int low = product & 0xFFFF;
            final int high = product >>> 16;
            result = low - high + ((low < high) ? 1 : 0);
        }
        return result & 0xFFFF;
    }
    
    // multiplicative inverse modulo 65537
    private static int mulInverse(int x) {
        // 0 (standing for 65536, that is -1) and 1 are their own inverses.
        if (x < 2) {
            return x;
        }
        // Extended Euclid on 65537 and x, keeping the coefficients modulo 65536; the two halves of
        // the loop take turns reducing each remainder. Example: x = 2 gives t0 = 32768 and y = 1,
        // so the loop is skipped. The result is 1 - 32768 masked, 32769, and 2 * 32769 = 65538,
        // which is 1 modulo 65537.
        int t1 = 1;
        int t0 = 65537 / x;
        int y = 65537 % x;
        while (y != 1) {
            int q = x / y;
            x %= y;
            t1 = t1 + t0 * q & 0xFFFF;
            if (x == 1) {
                return t1;
            }
            q = y / x;
            y %= x;
            t0 = t0 + t1 * q & 0xFFFF;
        }
        return 1 - t0 & 0xFFFF;
    }
    
    private static byte[] hexToBytes(final byte[] hex) {
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException("Length Not Double Num");
        }
        final byte[] bytes = new byte[hex.length / 2];
        for (int i = 0; i < hex.length; i += 2) {
            final String s = new String(hex, i, 2);
            // Each pair of characters is one byte, and a pair that is not hex makes
            // Integer.parseInt throw NumberFormatException.
            bytes[i / 2] = (byte)Integer.parseInt(s, 16);
        }
        return bytes;
    }
    
    public final String decrypt(final String hex) {
        try {
            // getBytes and new String use the platform default charset. Any exception lands in the
            // catch and yields an empty string: an odd length, a bad digit, a null key or hex, or
            // text shorter than six characters.
            final String text = new String(this.cipher(this.key, hexToBytes(hex.getBytes()), false));
            // the last six characters are always dropped
            return text.substring(0, text.length() - 6);
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
