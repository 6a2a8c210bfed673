package kd.bos.encrypt.core;

import java.util.Base64;

import kd.bos.encrypt.EncryptException;

/**
 * Base of the matchable encrypters whose mark is a prefix (see PrefixConstant): the cipher text is
 * the prefix followed by what encode0 makes of the plain text. Subclasses write encode0, decode0
 * and checkEncrypt over the text without the prefix.
 */
public abstract class PrefixMatchableEncrypter implements MatchableEncrypter {

	protected static final Base64.Encoder encoder = Base64.getEncoder();

	protected static final Base64.Decoder decoder = Base64.getDecoder();

	private final String prefix;

	protected PrefixMatchableEncrypter(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public boolean isMatch(String str) {
		return str != null && str.startsWith(prefix);
	}

	@Override
	public String encode(String str) {
		if (str == null) {
			return null;
		}
		return prefix + encode0(str);
	}

	@Override
	public String decode(String str) {
		if (str == null) {
			return null;
		}
		if (!isMatch(str)) {
			throw new EncryptException("the text is not encrypted by " + getClass().getName());
		}
		return decode0(str.substring(prefix.length()));
	}

	@Override
	public boolean isEncrypted(String str) {
		return isMatch(str) && checkEncrypt(str.substring(prefix.length()));
	}

	/**
	 * @param str
	 *            plain text
	 * @return cipher text, without the prefix
	 */
	protected abstract String encode0(String str);

	/**
	 * @param str
	 *            cipher text, without the prefix
	 * @return plain text
	 */
	protected abstract String decode0(String str);

	/**
	 * @param str
	 *            a text after the prefix
	 * @return true if the text has the form of this encrypter's cipher text
	 */
	protected abstract boolean checkEncrypt(String str);

}
