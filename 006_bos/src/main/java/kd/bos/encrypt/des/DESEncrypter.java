/*
 * Declares a deprecated contract for DES and Triple DES: string-level encrypt and decrypt,
 * optionally with a caller-supplied key string, and byte-level CBC operations taking a JCE
 * SecretKeySpec and IvParameterSpec.
 */
package kd.bos.encrypt.des;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.EncryptException;

@Deprecated
public interface DESEncrypter {
	String encrypt(String plainText);

	String encrypt(String plainText, String keyBytesStr);

	/**
	 * Among the string methods, only the keyless decrypt declares EncryptException.
	 */
	String decrypt(String encryptText) throws EncryptException;

	String decrypt(String encryptText, String keyBytesStr);

	byte[] TripleDES_CBC_Encrypt(byte[] toEncrypt, SecretKeySpec key, IvParameterSpec iv)
			throws EncryptException;

	byte[] TripleDES_CBC_Decrypt(byte[] toDecrypt, SecretKeySpec key, IvParameterSpec iv)
			throws EncryptException;

	byte[] DES_CBC_Encrypt(byte[] toEncrypt, SecretKeySpec key, IvParameterSpec iv)
			throws EncryptException;

	byte[] DES_CBC_Decrypt(byte[] toDecrypt, SecretKeySpec key, IvParameterSpec iv)
			throws EncryptException;
}
