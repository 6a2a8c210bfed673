package kd.bos.encrypt.aes;

import kd.bos.encrypt.EncryptException;

/**
 * AES encryption with the platform's key (see EncryptKeyFactory); the implementation,
 * AESEncrypterImpl, is loaded by name from EncrypterFactory.
 */
public interface AESEncrypter {

	String encrypt(String originalStr) throws EncryptException;

	String decrypt(String encryptStr) throws EncryptException;

}
