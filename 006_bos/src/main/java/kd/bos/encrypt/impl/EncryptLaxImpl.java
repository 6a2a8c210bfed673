package kd.bos.encrypt.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.lax.EncryptLax;

import org.apache.commons.codec.binary.Base64;

/**
 * The work behind EncryptUtils and AESUtils (loaded by name from EncryptUtils): MD5 digests and the
 * DES key and IV of a key text for DESEncrypterImpl, AES (ECB, PKCS#5 padding) with a raw or
 * Base64 key, encryption with a given key, and the password digest.
 */
@Deprecated
public class EncryptLaxImpl implements EncryptLax {

	private static final String MD5 = "MD5";

	private static final String PSW_DIGEST = "SHA-1";

	private static final String AES_ALGORITHM = "AES";

	private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";

	@Override
	public byte[] MD_5_Hash(byte[] buf, int offset, int length) {
		MessageDigest md = getMessageDigest(MD5);
		md.update(buf, offset, length);
		return md.digest();
	}

	/**
	 * @return the digest followed by the body
	 */
	@Override
	public byte[] addMD_5(byte[] md5Byte, byte[] bodyByte) {
		byte[] result = new byte[md5Byte.length + bodyByte.length];
		System.arraycopy(md5Byte, 0, result, 0, md5Byte.length);
		System.arraycopy(bodyByte, 0, result, md5Byte.length, bodyByte.length);
		return result;
	}

	/**
	 * Fills key with the first and iv with the last bytes of the MD5 digest of the key text.
	 */
	@Override
	public void getKeyIV(String encryptKey, byte[] key, byte[] iv) {
		byte[] digest = getMessageDigest(MD5).digest(encryptKey.getBytes(StandardCharsets.UTF_8));
		System.arraycopy(digest, 0, key, 0, key.length);
		System.arraycopy(digest, digest.length - iv.length, iv, 0, iv.length);
	}

	@Override
	public String encryptWithEncodeBase64UTF8(String orginalContent, Key key) {
		try {
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeBase64String(cipher.doFinal(orginalContent.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new EncryptException(e);
		}
	}

	/**
	 * @return Base64 of the SHA-1 digest of the password
	 */
	@Override
	public String encryptPSW(String strSrc) {
		return Base64.encodeBase64String(getMessageDigest(PSW_DIGEST).digest(strSrc.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public byte[] decrypt(byte[] data, byte[] key) {
		return aes(Cipher.DECRYPT_MODE, data, key);
	}

	/**
	 * @param dataString
	 *            cipher text, Base64
	 * @param keyString
	 *            AES key, Base64
	 */
	@Override
	public String decrypt(String dataString, String keyString) {
		return new String(decrypt(Base64.decodeBase64(dataString), Base64.decodeBase64(keyString)), StandardCharsets.UTF_8);
	}

	@Override
	public byte[] encrypt(byte[] data, byte[] key) {
		return aes(Cipher.ENCRYPT_MODE, data, key);
	}

	/**
	 * @param keyString
	 *            AES key, Base64
	 * @return cipher text, Base64
	 */
	@Override
	public String encrypt(String dataString, String keyString) {
		return Base64.encodeBase64String(encrypt(dataString.getBytes(StandardCharsets.UTF_8), Base64.decodeBase64(keyString)));
	}

	@Override
	public Key toKey(byte[] key) {
		return new SecretKeySpec(key, AES_ALGORITHM);
	}

	private byte[] aes(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
			cipher.init(mode, toKey(key));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new EncryptException(e);
		}
	}

	private static MessageDigest getMessageDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (GeneralSecurityException e) {
			throw new EncryptException(e);
		}
	}

}
