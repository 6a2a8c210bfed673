/*
 * Offers static AES helpers. The byte and string encrypt, decrypt and toKey methods forward to the
 * EncryptLax instance cached by EncryptUtils, while key generation runs locally. initkey registers
 * the Bouncy Castle provider and asks KeyGenerator for a random 128-bit AES key.
 * getBase64EncodeKey Base64-encodes such a key, and getBase64DecodeKey reverses the encoding.
 */
package kd.bos.util;

import java.security.Key;
import java.security.Security;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 默认提供了AES加解密算法的工具类
 * 
 */
public class AESUtils {
	/**
	 * 密钥算法
	 */
	public static final String KEY_ALGORITHM = "AES";

	@Deprecated
	public static byte[] decrypt(byte[] data, byte[] key) {
		return EncryptUtils.getCacheEncryptLax().decrypt(data, key);
	}

	@Deprecated
	public static String decrypt(String dataString, String keyString) {
		return EncryptUtils.getCacheEncryptLax().decrypt(dataString, keyString);
	}

	@Deprecated
	public static byte[] encrypt(byte[] data, byte[] key) {
		return EncryptUtils.getCacheEncryptLax().encrypt(data, key);
	}

	@Deprecated
	public static String encrypt(String dataString, String keyString) {
		return EncryptUtils.getCacheEncryptLax().encrypt(dataString, keyString);
	}

	/**
	 * 初始化密钥
	 * 
	 * @return byte[] 密钥
	 * @throws Exception
	 */
	@Deprecated
	public static byte[] initkey() throws Exception {

		// Runs on every call; Security.addProvider returns -1 and adds nothing when a provider
		// with the same name is already installed.
		Security.addProvider(new BouncyCastleProvider());

		KeyGenerator kg = KeyGenerator.getInstance(KEY_ALGORITHM);

		kg.init(128);// 要生成多少位，只需要修改这里即可128, 192, 256

		SecretKey secretKey = kg.generateKey();

		return secretKey.getEncoded();

	}

	/**
	 * 生成base64格式密钥
	 * 
	 * @return String 密钥
	 * @throws Exception
	 */
	@Deprecated
	public static String getBase64EncodeKey() throws Exception {
		byte[] keys = initkey();
		return Base64.encodeBase64String(keys);
	}

	/**
	 * 获取base64格式密钥
	 * 
	 * @return byte 密钥
	 * @throws Exception
	 */
	@Deprecated
	public static byte[] getBase64DecodeKey(String base64) throws Exception {

		byte[] returnValue = null;
		// Input that isNotEmpty rejects yields null rather than an empty array.
		if (StringUtils.isNotEmpty(base64)) {
			returnValue = Base64.decodeBase64(base64);
		}
		return returnValue;

	}

	@Deprecated
	public static Key toKey(byte[] key) {
		return EncryptUtils.getCacheEncryptLax().toKey(key);
	}

}
