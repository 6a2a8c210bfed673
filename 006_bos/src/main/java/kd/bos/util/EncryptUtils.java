/*
 * Groups static crypto helpers in one class. DES and Triple-DES calls forward to a DESEncrypter,
 * and the MD5, key/IV and password helpers forward to an EncryptLax; holder classes create both
 * reflectively on first use. The hex conversion, RSA private key restore and SHA-256 password hash
 * run locally. A static block registers the Bouncy Castle provider when the class is initialized.
 */
package kd.bos.util;

import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.des.DESEncrypter;
import kd.bos.encrypt.lax.EncryptLax;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 此类不要新增方法
 *
 */

public class EncryptUtils {

	/**
	 * Implementation class name that DESEncrypterHolder instantiates.
	 */
	private static String DES_ENCRYPT = "kd.bos.encrypt.des.DESEncrypterImpl";

	/**
	 * Implementation class name that EncryptLaxHolder instantiates; AESUtils reaches it through
	 * getCacheEncryptLax.
	 */
	private static String ENCRYPT_LAX = "kd.bos.encrypt.impl.EncryptLaxImpl";

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private static DESEncrypter getCacheDESEncrypt() {
		return DESEncrypterHolder.desEncrypter;
	}

	/**
	 * Returns the one shared instance; if loading it fails, the first call gets
	 * ExceptionInInitializerError.
	 */
	public static EncryptLax getCacheEncryptLax() {
		return EncryptLaxHolder.encryptLax;
	}

	@Deprecated
	public static String encrypt(String xmlStr) {
		return getCacheDESEncrypt().encrypt(xmlStr);
	}

	@Deprecated
	public static String decrypt(String xmlStr) throws Exception {
		return getCacheDESEncrypt().decrypt(xmlStr);
	}

	@Deprecated
	public static byte[] TripleDES_CBC_Encrypt(byte[] sourceBuf, SecretKeySpec deskey, IvParameterSpec ivParam)
			throws Exception {
		return getCacheDESEncrypt().TripleDES_CBC_Encrypt(sourceBuf, deskey, ivParam);
	}

	@Deprecated
	public static byte[] TripleDES_CBC_Decrypt(byte[] sourceBuf, SecretKeySpec deskey, IvParameterSpec ivParam)
			throws Exception {
		return getCacheDESEncrypt().TripleDES_CBC_Decrypt(sourceBuf, deskey, ivParam);
	}

	@Deprecated
	public static byte[] DES_CBC_Encrypt(byte[] sourceBuf, SecretKeySpec deskey, IvParameterSpec ivParam)
			throws Exception {
		return getCacheDESEncrypt().DES_CBC_Encrypt(sourceBuf, deskey, ivParam);
	}

	@Deprecated
	public static byte[] DES_CBC_Decrypt(byte[] sourceBuf, SecretKeySpec deskey, IvParameterSpec ivParam)
			throws Exception {
		return getCacheDESEncrypt().DES_CBC_Decrypt(sourceBuf, deskey, ivParam);
	}

	/**
	 * 计算字节数组指定区间的MD5摘要
	 *
	 * @param buf
	 * @param offset
	 * @param length
	 * @return
	 */
	public static byte[] MD5Hash(byte[] buf, int offset, int length) throws Exception {
		return getCacheEncryptLax().MD_5_Hash(buf, offset, length);
	}

	/**
	 * 字节数组转十六进制字符串
	 * 
	 * @param bytes
	 * @return
	 */
	public static String byte2hex(byte[] bytes) {
		// Each byte takes two hex digits, so the capacity is exact.
		StringBuilder out = new StringBuilder(bytes.length * 2);
		for (int n = 0; n < bytes.length; n++) {
			// Masking with 0xFF makes negative bytes positive: byte -1 gives "ff", and byte 10
			// gives "a", which the next check pads to "0a".
			String hex = Integer.toHexString(bytes[n] & 0xFF);
			if (hex.length() == 1) {
				out.append("0").append(hex);
			} else {
				out.append(hex);
			}
		}
		return out.toString();
	}

	public static byte[] addMD5(byte[] md5Byte, byte[] bodyByte) {
		return getCacheEncryptLax().addMD_5(md5Byte, bodyByte);
	}

	public static void getKeyIV(String encryptKey, byte[] key, byte[] iv) {
		getCacheEncryptLax().getKeyIV(encryptKey, key, iv);
	}

	/**
	 * 从PKCS8编码的字节还原RSA私钥
	 *
	 * @param bytes
	 *            PKCS8编码的私钥字节
	 *
	 * @return
	 *
	 * @throws Exception
	 */
	public static PrivateKey restorePrivateKey(byte[] bytes) throws Exception {

		PKCS8EncodedKeySpec pkcs = new PKCS8EncodedKeySpec(bytes);

		// Bytes that do not decode as an RSA PKCS#8 key make generatePrivate throw.
		KeyFactory kf = KeyFactory.getInstance("RSA");

		return kf.generatePrivate(pkcs);// 生成私钥

	}

	public static String encryptWithEncodeBase64UTF8(String orginalContent, Key key)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, UnsupportedEncodingException {
		return getCacheEncryptLax().encryptWithEncodeBase64UTF8(orginalContent, key);
	}

	public static String encrypt(String key, String srcStr) {
		return getCacheDESEncrypt().encrypt(key, srcStr);
	}
	
	public static String decrypt(String key, String encStr) {
		return getCacheDESEncrypt().decrypt(key, encStr);
	}

	public static String encryptPSW(String strSrc) {
		return getCacheEncryptLax().encryptPSW(strSrc);
	}

	public static String encryptPSWWihtSHA256(String strSrc) {
		String strEncode = null;
		// The array is one byte longer than the UTF-8 encoding, so a trailing zero byte is hashed
		// too: "ab" hashes the three bytes 0x61 0x62 0x00. A null input throws
		// NullPointerException here.
		byte[] btKey = new byte[strSrc.getBytes(Charsets.UTF_8).length + 1];
		System.arraycopy(strSrc.getBytes(Charsets.UTF_8), 0, btKey, 0, strSrc.getBytes(Charsets.UTF_8).length);
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
			md.update(btKey);
			byte btDigest[] = md.digest();
			// The 32-byte digest becomes a 44-character Base64 string.
			strEncode = Base64.encodeBase64String(btDigest);
			return strEncode;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Loaded only on the first DES call, so code that uses only EncryptLax never instantiates the
	 * DES implementation.
	 */
	private static class DESEncrypterHolder {

		private static DESEncrypter desEncrypter;

		static {
			try {
				desEncrypter = ((DESEncrypter) Class.forName(DES_ENCRYPT).newInstance());
			} catch (Exception e) {
				throw new EncryptException(e);
			}
		}

	}

	/**
	 * Loads the EncryptLax implementation in the same lazy, once-only way.
	 */
	private static class EncryptLaxHolder {

		private static EncryptLax encryptLax;

		static {
			try {
				encryptLax = ((EncryptLax) Class.forName(ENCRYPT_LAX).newInstance());
			} catch (Exception e) {
				throw new EncryptException(e);
			}
		}

	}

}
