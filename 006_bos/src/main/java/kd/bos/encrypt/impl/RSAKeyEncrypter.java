package kd.bos.encrypt.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.core.PrefixMatchableEncrypter;
import kd.bos.util.EncryptUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypter by RSA with one given key, made by EncrypterFactory.getEncrypterByPublicKey and
 * getEncrypterByPrivateKey: a Base64 public key (X.509) or private key (PKCS#8). Text encoded with
 * one key of a pair is decoded with the other. Its cipher texts carry the prefix
 * PrefixConstant.Prefix_RSAKeyEncrypter.
 */
public class RSAKeyEncrypter extends PrefixMatchableEncrypter {

	private static final String KEY_ALGORITHM = "RSA";

	private final String transformation;

	private final Key key;

	/**
	 * @param transformation
	 *            the cipher transformation; empty for plain "RSA"
	 * @param key
	 *            the key, Base64
	 * @param isPrivateKey
	 *            true if the key is a private key, else a public key
	 */
	public RSAKeyEncrypter(String transformation, String key, Boolean isPrivateKey) {
		super(PrefixConstant.Prefix_RSAKeyEncrypter);
		this.transformation = StringUtils.isEmpty(transformation) ? KEY_ALGORITHM : transformation;
		byte[] keyBytes = Base64.decodeBase64(key);
		try {
			if (Boolean.TRUE.equals(isPrivateKey)) {
				this.key = EncryptUtils.restorePrivateKey(keyBytes);
			} else {
				this.key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
			}
		} catch (Exception e) {
			throw new EncryptException("invalid RSA key", e);
		}
	}

	@Override
	protected String encode0(String str) {
		return Base64.encodeBase64String(crypt(Cipher.ENCRYPT_MODE, str.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	protected String decode0(String str) {
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.decodeBase64(str)), StandardCharsets.UTF_8);
	}

	@Override
	protected boolean checkEncrypt(String str) {
		return true;
	}

	private byte[] crypt(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(mode, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new EncryptException(e);
		}
	}

}
