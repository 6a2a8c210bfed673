package kd.bos.encrypt.impl;

import java.util.Random;

import kd.bos.util.EncryptUtils;

/**
 * Text and byte helpers of the prefix encrypters (AbcEncrypter, DAbcEncrypter, NPEncrypter).
 */
public class EncrypterUtil
{
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private EncrypterUtil()
	{
	}

	/**
	 * @return the text with its characters in reverse order
	 */
	public static String reverse(String str)
	{
		return new StringBuilder(str).reverse().toString();
	}

	/**
	 * @return a followed by b
	 */
	public static byte[] byteMerge(byte[] a, byte[] b)
	{
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * @return the bytes as lower-case hex text, two characters a byte
	 */
	public static String byte2hex(byte[] bytes)
	{
		return EncryptUtils.byte2hex(bytes);
	}

	/**
	 * @return the bytes of hex text made by byte2hex
	 */
	public static byte[] hex2Bytes(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * @return a text of the given length of random letters and digits
	 */
	public static String generateString(Random random, int length)
	{
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
		{
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
