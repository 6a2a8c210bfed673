package kd.bos.encrypt.core;

import kd.bos.encrypt.Encrypter;

/**
 * An encrypter that knows its own cipher texts by a mark on them, so that SmartEncrypter can hand
 * each cipher text to the encrypter that made it.
 */
public interface MatchableEncrypter extends Encrypter {

	/**
	 * @param str
	 *            any text
	 * @return true if the text carries this encrypter's mark
	 */
	boolean isMatch(String str);

}
