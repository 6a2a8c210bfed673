/*
 * Wraps a string as a Base64 body between two fixed Base64 markers. encode0 appends a constant
 * key, Base64-encodes the result, reverses it and inserts one filler character at the middle.
 * decode0 undoes these steps in the opposite order and then cuts the key off again. checkEncrypt
 * recognises output by its start and end markers.
 */
package kd.bos.encrypt.impl;

import java.nio.charset.StandardCharsets;

import kd.bos.encrypt.core.PrefixMatchableEncrypter;

@Deprecated
public class AbcEncrypter extends PrefixMatchableEncrypter
{
	private static final String ABC_KEY = "LmMGStGtOpF4xNyvYt54EQ==";
	/**
	 * Base64 of fixed words, used as the start and end markers of every encoded string.
	 */
	private static final String KDPASSWORD_BASE64 = new String(encoder.encode("kdpassword".getBytes()));
	private static final String HELLO_BASE64 = new String(encoder.encode("Hello".getBytes()));

	public AbcEncrypter()
	{
		super("a^b%c:");
	}

	protected String decode0(String str)
	{
		// The body runs from the end of the start marker to the first occurrence of the end
		// marker.
		int prefixLength = HELLO_BASE64.length();
		int suffixIndex = str.indexOf(KDPASSWORD_BASE64);

		String encodeStr = str.substring(prefixLength, suffixIndex);

		encodeStr = EncrypterUtil.reverse(encodeStr);
		// Base64 output length n is a multiple of four, so the body holds n+1 characters with the
		// filler at index n/2. For n=8 the filler is at index 4 of 9, it stays there after
		// reversal, and 9/2 selects it.
		StringBuilder builder = new StringBuilder(encodeStr);
		//直接builder.deleteCharAt中间位置字符
		if (encodeStr.length() % 2 != 0)
			builder.deleteCharAt(encodeStr.length() / 2);
		else
			builder.deleteCharAt((encodeStr.length() - 1) / 2);
		encodeStr = builder.toString();

		byte[] bytes = decoder.decode(encodeStr);
		String original = new String(bytes, StandardCharsets.UTF_8);

		//单独处理kdPassword中有abckey的情况
		int fromIndex = 1;
		int lastindex = 0;
		int curindex = 0;
		// Search starts at index 1 and keeps the last match, so a key that also appears inside the
		// plain text survives. For an empty plain text the key sits at index 0, no match is found,
		// lastindex stays 0 and the result is empty.
		while ((curindex = original.indexOf(ABC_KEY, fromIndex)) >= 0) {
			lastindex = curindex;
			fromIndex = ++curindex;
		}
		original = original.substring(0, lastindex);
		return original;
	}

	protected String encode0(String str)
	{
		String encodeStr = new String(encoder.encode((str+ABC_KEY).getBytes()));
		String rs = EncrypterUtil.reverse(encodeStr);
		int middle = rs.length() / 2;
		rs = rs.substring(0, middle) + "Y" + rs.substring(middle);
		return HELLO_BASE64 + rs + KDPASSWORD_BASE64;
	}

	protected boolean checkEncrypt(String str)
	{
		if ((str == null) || (str.trim().length() == 0))
		{
			return false;
		}

		if (str.startsWith(HELLO_BASE64) && str.endsWith(KDPASSWORD_BASE64))
		{
			return true;
		}
		return false;
	}
}
