/*
 * Encodes longs as strings over a 39-character alphabet ordered '+', '/', the digits, '=', then A
 * to Z, and decodes them back. Digit values follow that order, so '+' is 0 and '0' is 2; ID uses
 * this coder for its string IDs.
 */
package kd.bos.id;

public class Base39Coder {
    private static final char[] CHARS = "+/0123456789=ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final int RADIX = CHARS.length;
    private static final int[] VALUES = new int[CHARS[RADIX - 1] + 1];

    static {
        for (int i = 0; i < CHARS[RADIX - 1]; i++) {
            VALUES[i] = -1;
        }
        int i = 0;
        for (char ch : CHARS) {
            VALUES[ch] = i++;
        }
    }

    public static long toLong(String s) {
        try {
            long v = 0;
            for (char ch : s.toCharArray()) {
                int vch = VALUES[ch];
                if (vch == -1) {
                    throw new IllegalArgumentException("ID " + s + " has unreconized character: " + ch);
                }
                // Horner accumulation, e.g. "/+" gives 1*39+0 = 39.
                v = v * RADIX + vch;
            }
            return v;
        } catch (final IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("ID " + s + " has unreconized character", e);
        }
    }

    public static String toString(long v) {
        // Twelve characters suffice here because 39^12 already exceeds the largest long.
        final StringBuilder sb = new StringBuilder(12);
        do {
            sb.append(CHARS[(int) (v % RADIX)]);
            v = v / RADIX;
        } while (v != 0);
        return sb.reverse().toString();
    }

}
