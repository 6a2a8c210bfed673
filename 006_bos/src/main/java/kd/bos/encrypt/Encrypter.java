package kd.bos.encrypt;

/**
 * An encrypter of texts: turns plain text into cipher text and back, and tells cipher text it made
 * from plain text.
 */
public interface Encrypter {

	/**
	 * @param str
	 *            plain text
	 * @return the cipher text of the given plain text
	 */
	String encode(String str);

	/**
	 * @param str
	 *            cipher text
	 * @return the plain text of the given cipher text
	 */
	String decode(String str);

	/**
	 * @param str
	 *            any text
	 * @return true if the text is cipher text of this encrypter
	 */
	boolean isEncrypted(String str);

}
