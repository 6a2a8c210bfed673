package kd.bos.encrypt.sm4;

import kd.bos.encrypt.EncryptException;

/**
 * SM4 encryption of texts, with the platform's key (see EncryptKeyFactory) or a given one; the
 * cipher texts are Base64.
 */
public interface SM4Encrypter {

	String encrypt(String originalStr) throws EncryptException;

	String decrypt(String encryptStr) throws EncryptException;

	/**
	 * @param sm4Key
	 *            the key text; its first length / 8 characters are the key (and the IV)
	 * @param length
	 *            key length in bits
	 */
	String encrypt(String originalStr, String sm4Key, int length) throws EncryptException;

	/**
	 * @param sm4Key
	 *            the key text; its first length / 8 characters are the key (and the IV)
	 * @param length
	 *            key length in bits
	 */
	String decrypt(String encryptStr, String sm4Key, int length) throws EncryptException;

}
