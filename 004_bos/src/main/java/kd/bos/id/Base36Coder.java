/*
 * Converts between non-negative long IDs and upper-case base-36 strings made of digits then
 * letters. A lookup table indexed by character code maps each allowed character back to its digit
 * value and marks every other slot below 'Z' as -1.
 */
package kd.bos.id;

public final class Base36Coder {

	private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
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
				v = v * RADIX + vch;
			}
			return v;
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("ID " + s + " has unreconized character", e);
		}
	}

	public static String toString(long v) {
		// Thirteen characters is enough for the largest long, since 36^12 is below 2^63.
		StringBuilder sb = new StringBuilder(13);
		do {
			// Digits come out least significant first and are reversed at the end, e.g. 71 gives
			// 'Z' then '1', so the result is "1Z".
			sb.append(CHARS[(int) (v % RADIX)]);
			v = v / RADIX;
		} while (v != 0);
		return sb.reverse().toString();
	}
	
}
