/*
 * Encrypts strings with DES and carries the results as Base64 text. The one-argument encrypt puts
 * an MD5 digest of the UTF-8 text in front of it. It then encrypts the buffer in DES/CBC with a
 * key and IV that EncryptUtils.getKeyIV derives from DES_KEY. The one-argument decrypt reverses
 * those steps and rejects text whose digest does not match. The two-argument pair uses the fixed
 * key bytes in pwd with the provider's default DES transformation and no IV, while the DES/CBC
 * cipher is one shared instance, created lazily and locked per call.
 */
package kd.bos.encrypt.des;

import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.bundle.BosRes;
import kd.bos.encrypt.EncryptException;
import kd.bos.util.EncryptUtils;

import org.apache.commons.codec.binary.Base64;

@Deprecated
public class DESEncrypterImpl implements DESEncrypter {
	
	/**
	 * Source for getKeyIV in both one-argument methods; text must be decrypted with the same value
	 * it was encrypted with.
	 */
	private static String DES_KEY = "DES_KEY_PLACEHOLDER";
	/**
	 * Eight key bytes, the DES key size, used by the two-argument methods.
	 */
	private static final byte[] pwd = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
	private static final String ALGORITHM = "DES";
    
	/**
	 *加密
	 * @param xmlStr 明文
	 * @return 密文
	 * @throws RuntimeException
	 */
	@Deprecated
	public String encrypt(String xmlStr) {
		if(xmlStr == null) {
			return null;
		}
		
		//将明文以UTF-8编码转成字节数组
		byte[] encrypt =null;
		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			encrypt = xmlStr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		//使用MD5对明文摘要
		byte[] md5Hasn = null;
		try {
			if(encrypt != null) {
				md5Hasn = EncryptUtils.MD5Hash(encrypt, 0, encrypt.length);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
		//合并md5摘要与明文
		byte[] totalByte = EncryptUtils.addMD5(md5Hasn, encrypt);
		//生成DES密钥和加密向量
		byte[] key = new byte[8];
		byte[] iv = new byte[8];
		// Fills the two 8-byte arrays in place.
		EncryptUtils.getKeyIV(DES_KEY, key, iv);
		SecretKeySpec deskey = new SecretKeySpec(key, ALGORITHM);
		IvParameterSpec ivParam = new IvParameterSpec(iv);
		//加密，使用DES/CBC算法
		byte[] temp = null;
		try {
			temp = DES_CBC_Encrypt(totalByte, deskey, ivParam);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
		// Commons Codec's encodeBase64String produces output without line breaks.
		return Base64.encodeBase64String(temp);
	}

	@Deprecated
	public String encrypt(String key, String srcStr) {
		String res = null;
		// 生成密钥
		SecretKey deskey = new SecretKeySpec(pwd, DESEncrypterImpl.ALGORITHM);
		// 加密
		try {
			// With only "DES", the provider picks mode and padding; the JDK's default provider
			// uses ECB with PKCS5 padding, so no IV is needed, and decrypt(String, String) must
			// use the same name.
			Cipher cipher = Cipher.getInstance(DESEncrypterImpl.ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, deskey);
			// A null srcStr throws here and comes back wrapped in a RuntimeException.
			byte[] resByte = cipher.doFinal(srcStr.getBytes(Charsets.UTF_8));
			res = Base64.encodeBase64String(resByte);
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		return res;
	}

	/**
	 *解密
	 * @param xmlStr 密文
	 * @return  明文
	 * @throws EncryptException
	 */
	@Deprecated
	public String decrypt(String xmlStr) throws EncryptException {
		byte[] encBuf =Base64.decodeBase64(xmlStr);
		
		//生成DES密钥和加密向量
		byte[] key = new byte[8];
		byte[] iv = new byte[8];
		EncryptUtils.getKeyIV(DES_KEY, key, iv);
		SecretKeySpec deskey = new SecretKeySpec(key, ALGORITHM);
		IvParameterSpec ivParam = new IvParameterSpec(iv);
		//解密，使用DES/CBC算法
		byte[] temp = null;
		try {
			temp = DES_CBC_Decrypt(encBuf, deskey, ivParam);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if(temp==null) {
			throw new EncryptException(BosRes.get("bos-util", "EncryptUtils_0", null));
		}
		
		byte[] md5Hash = null;
		try {
			if(temp != null) {
				// Recomputes the digest over everything after the first 16 bytes, the part that
				// holds the text.
				md5Hash = EncryptUtils.MD5Hash(temp, 16, temp.length - 16);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
		if(md5Hash!=null) {
			// Every digest byte must equal the matching leading byte of the decrypted buffer; any
			// difference means a wrong key or altered text and throws the localized error.
			for(int i=0; i<md5Hash.length; i++) {
				if(md5Hash[i] != temp[i]) {
					throw new EncryptException(BosRes.get("bos-util", "EncryptUtils_0", null));
				}
			}
		}
		
		try {
			// Skips the 16-byte digest and decodes the rest as UTF-8.
			return new String(temp, 16, temp.length - 16, "utf-8");
		} catch(Exception e) {
			throw new EncryptException(BosRes.get("bos-util", "EncryptUtils_0", null));
		}
	}
	
	@Deprecated
	public String decrypt(String s, String encStr) {
		String res = null;
		// 生成密钥
		SecretKey deskey = new SecretKeySpec(pwd, DESEncrypterImpl.ALGORITHM);
		// 解密
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			// Mirrors encrypt(String, String) with the same key bytes and transformation, and the
			// Base64 is decoded before the cipher runs; any failure becomes EncryptException.
			cipher.init(Cipher.DECRYPT_MODE, deskey);
			byte[] sourceByte = Base64.decodeBase64(encStr);
			res = new String(cipher.doFinal(sourceByte), Charsets.UTF_8);
		} catch (Exception e) {
			throw new EncryptException(e);
		}
		return res;
	}

	@Deprecated
	public byte[] TripleDES_CBC_Encrypt(byte[] sourceBuf, SecretKeySpec deskey, IvParameterSpec ivParam)
			throws EncryptException {
		try {
			// A new cipher is created on each call, so no lock is needed; failures surface only as
			// the localized message, without the cause.
			Cipher encrypt = Cipher.getInstance("TripleDES/CBC/PKCS5Padding");
			encrypt.init(Cipher.ENCRYPT_MODE, deskey, ivParam);
			
			return encrypt.doFinal(sourceBuf, 0, sourceBuf.length);
		} catch(Exception e) {
			throw new EncryptException(BosRes.get("bos-util", "EncryptUtils_0", null));
		}
	}

	@Deprecated
	public byte[] TripleDES_CBC_Decrypt(byte[] sourceBuf, SecretKeySpec deskey, IvParameterSpec ivParam)
			throws EncryptException {
		try {
			Cipher decrypt = Cipher.getInstance("TripleDES/CBC/PKCS5Padding");
			decrypt.init(Cipher.DECRYPT_MODE, deskey, ivParam);
			
			return decrypt.doFinal(sourceBuf, 0, sourceBuf.length);
		} catch(Exception e) {
			throw new EncryptException(BosRes.get("bos-util", "EncryptUtils_0", null));
		}
	}

	@Deprecated
	public byte[] DES_CBC_Encrypt(byte[] sourceBuf, SecretKeySpec deskey, IvParameterSpec ivParam)
			throws EncryptException {
		try {
			Cipher encrypt = getCachedDesCbcCipher();
			// The cipher is shared by every caller of both DES/CBC methods, so locking on it keeps
			// each init and doFinal pair together.
			synchronized(encrypt){
				encrypt.init(Cipher.ENCRYPT_MODE, deskey, ivParam);
				return encrypt.doFinal(sourceBuf, 0, sourceBuf.length);
			}
		} catch(Exception e) {
			throw new EncryptException(BosRes.get("bos-util", "EncryptUtils_0", null));
		}
	}

	@Deprecated
	public byte[] DES_CBC_Decrypt(byte[] sourceBuf, SecretKeySpec deskey, IvParameterSpec ivParam)
			throws EncryptException {
		try {
			Cipher decrypt = getCachedDesCbcCipher();
			synchronized(decrypt){
				decrypt.init(Cipher.DECRYPT_MODE, deskey, ivParam);
				return decrypt.doFinal(sourceBuf, 0, sourceBuf.length);
			}
		} catch(Exception e) {
			throw new EncryptException(BosRes.get("bos-util", "EncryptUtils_0", null));
		}
	}
	
	private static Cipher getCachedDesCbcCipher() {
		return CipherHolder.desCbcCipher;
	}
	
	
	/**
	 * Holder class, so the cipher is created on the first call to getCachedDesCbcCipher. If
	 * getInstance fails, the static initializer throws: the first use gets
	 * ExceptionInInitializerError and later uses get NoClassDefFoundError. These are Errors, so
	 * the catch blocks in the DES/CBC methods do not turn them into EncryptException.
	 */
	private static class CipherHolder {
		private static Cipher desCbcCipher;
		static {
			try {
				desCbcCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			} catch (Exception e) {//NoSuchAlg、 NoSuchPadding
				throw new EncryptException(e);
			}
		}
	}
}
