/*
 * Hex-encodes a constant key followed by the UTF-8 plain text, puts 16 random digits in front and
 * a "+" after, then pads with generateString output. The padded length is a power of two starting
 * at 128. decode0 reads the hex between the digit block and the first "+", drops the key bytes and
 * decodes the rest. checkEncrypt tests the total length, the presence of a "+" and a numeric
 * 16-character head.
 */
package kd.bos.encrypt.impl;

import com.google.common.base.Charsets;

import java.security.SecureRandom;
import java.util.regex.Pattern;

import kd.bos.encrypt.core.PrefixMatchableEncrypter;

/**
 * this class is not secure for 传入字符串长度计算，有可能推测出算法。
 * 
 */
@Deprecated
public class NPEncrypter extends PrefixMatchableEncrypter
{
	private static final String NPE_KEY = "LmMGStGtOpF4xNyvYt54EQ==";
	private static final int NUMBERLENGTH = 128;//length to fill
	private static final int MAXNUMBERLENGTH = 4096;

	public NPEncrypter()
	{
		super("N$P&E:");
	}

	protected String decode0(String str)
	{
		// Offset 16 skips the random digits written by encode0; hex and digits contain no "+", so
		// the first one ends the body.
		String encodeStr = str.substring(16, str.indexOf("+"));
		byte[] bytes = EncrypterUtil.hex2Bytes(encodeStr);
		byte[] keyByte = NPE_KEY.getBytes();
		// The key bytes lead the decoded array and are skipped by their count, so a body shorter
		// than the key gives a negative array size.
		byte[] resutlByte = new byte[bytes.length - keyByte.length];
		for (int i = 0; i < resutlByte.length; i++) {
			resutlByte[i] = bytes[i + keyByte.length];
		}
		return new String(resutlByte, Charsets.UTF_8);
	}

	protected String encode0(String str)
	{
		byte[] strByte = str.getBytes(Charsets.UTF_8);
		byte[] keyByte = NPE_KEY.getBytes();
		byte[] newbyte = EncrypterUtil.byteMerge(keyByte, strByte);

		String encodeStr = EncrypterUtil.byte2hex(newbyte);
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<16;i++) {
			sb.append(random.nextInt(10));
		}
		//16位
		encodeStr = sb.append(encodeStr).append("+").toString();

		int encodeStrlength = encodeStr.length();
		// With a key of k bytes and text of t bytes the string is 2(k+t)+17 characters. For
		// example, 85 is padded to 128, 129 to 256, and anything over 4096 is refused.
		if (encodeStrlength > MAXNUMBERLENGTH) {
			throw new RuntimeException("the encrypt string [length:" + encodeStrlength + "] is to large,please use default option");
		} else {
			int currentlength = NUMBERLENGTH;
			while (currentlength < encodeStrlength) {
				currentlength *= 2;
			}
			return encodeStr + EncrypterUtil.generateString(random, (currentlength - encodeStrlength));
		}
	}

	protected boolean checkEncrypt(String str)
	{
		if ((str == null) || (str.trim().length() == 0))
			return false;
		int strlength = str.length();
		// Passes 128 and each power of two from 256 to 4096: 256/128 gives 2 and 4096/128 gives
		// 32, both even, and each divides 4096.
		if (((strlength == NUMBERLENGTH) || (((strlength / NUMBERLENGTH) % 2 == 0) && (MAXNUMBERLENGTH % strlength == 0))) &&
				(str.indexOf("+") > 0)) {

			String prefix = str.substring(0, 16);
			// The pattern requires the first 16 characters to be an optionally signed run of
			// digits.
			return Pattern.compile("^-?[0-9]\\d*$").matcher(prefix).find();
		}
		return false;
	}
}
