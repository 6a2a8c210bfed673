/*
 * Encrypts and decrypts strings with SM4 and returns Base64 text, using either a key and IV from
 * the key manager or a key the caller gives. The public methods derive the key bytes and then call
 * the private encrypt or decrypt. Those build an SM4Context and run the shared SM4 object under a
 * class-wide lock, and the public methods rethrow any failure as EncryptException. In CBC mode
 * with random IVs, the IV is put in front of the ciphertext and a configurable suffix is appended,
 * so decryption can find the IV. Any other configured algorithm is handed to a reflectively loaded
 * SM4EncrypterLax. The constructor sets the static random-IV flag and IV length that all instances
 * share.
 */
package kd.bos.encrypt.sm4;

import com.google.common.base.Charsets;

import java.io.IOException;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.key.EncryptKeyFactory;
import kd.bos.encrypt.util.EncryptProperties;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

public class SM4EncrypterImpl implements SM4Encrypter {

	/**
	 * Class name loaded by SM4EncrypterLaxHolder for any algorithm setting other than CBC.
	 */
	private static String SM4_ENCRYPT_LAX_IMPL = "kd.bos.encrypt.sm4.SM4EncrypterLaxImpl";

	/**
	 * Guards lazy creation of the cipher; because it is static, every instance shares it.
	 */
	private static final Object CIPHER_INIT_LOCKER = new Object();

	/**
	 * Static lock that serializes key setup and the crypt call on the SM4 object across all
	 * instances.
	 */
	private static final Object CIPHER_LOCKER = new Object();

	/**
	 * Default key length in bits; 128 takes the first 16 characters of the key string.
	 */
	private static final String SM4_DEFAULT_LENGTH = "128";

	private static final String SM4_KEY_LENGTH = "kd.bos.encrypt.keyLength";

	private static final String SM4_CIPHER_ALGORITHM = "kd.bos.encrypt.sm4Algorithm";

	private static final String DEFAULT_CIPHER_ALGORITHM = "CBC";

	/**
	 * Cached on the instance after the first successful getSM4Key call; later changes in the key
	 * manager are not read again by this instance.
	 */
	private byte[] keyBytesFromCache;

	/**
	 * Fixed-IV cache, used only while the random-IV flag is off.
	 */
	private byte[] ivBytesFromCache;

	/**
	 * Replaced from the kd.bos.encrypt.sm4Algorithm property in initCipher; any value other than
	 * "CBC" routes to the lax implementation.
	 */
	private String sm4CipherAlgorithm = DEFAULT_CIPHER_ALGORITHM;

	/**
	 * Static, yet every constructor call writes it, so the most recently constructed instance
	 * decides the mode for all instances.
	 */
	private static boolean IV_MODE_RANDOM_FLAG;

	private static int ivLength;

	//随机IV模式下的密文格式为：Base64(iv + 密文) + 此后缀
	private static String SUFFIX_IV16 = EncryptProperties.getWithEnv("kd.bos.encrypt.sm4.suffix", "#s*16");

	public SM4EncrypterImpl() {
		IV_MODE_RANDOM_FLAG = EncryptKeyFactory.getEncrypterKeyManager().isRandomIV();
		ivLength = EncryptKeyFactory.getEncrypterKeyManager().getIvLength();
	}

	/**
	 * Created once per instance by getCipherInstance; it is volatile so the double-checked read
	 * outside the lock sees a fully built object.
	 */
	private volatile SM4 cipher = null;

	private SM4 getCipherInstance() {
		if (cipher == null) {
			synchronized (CIPHER_INIT_LOCKER) {
				if (cipher == null) {
					initCipher();
				}
			}
		}
		return cipher;
	}

	/**
	 * Reads the algorithm property before it creates SM4, so callers must go through
	 * getCipherInstance before they test sm4CipherAlgorithm.
	 */
	private void initCipher() {
		try {
			sm4CipherAlgorithm = EncryptProperties.getWithEnv(SM4_CIPHER_ALGORITHM, DEFAULT_CIPHER_ALGORITHM);
			cipher = new SM4();
		} catch (Exception ex) {
			throw new EncryptException(
					"Failed to create SM4Encrypt because the cipher initialization is failed, reason:", ex);
		}
	}

	/**
	 * Example: a key manager key "0123456789abcdefXYZ" with length 128 gives the UTF-8 bytes of
	 * "0123456789abcdef". A key that isNotEmpty rejects throws EncryptException, and a non-numeric
	 * length property makes parseInt throw.
	 */
	private byte[] getSM4Key() {
		if (keyBytesFromCache != null) {
			return keyBytesFromCache;
		}
		String sm4Key = EncryptKeyFactory.getEncrypterKeyManager().getEncryptKey();
		String sm4KeyLengthFromZK = EncryptProperties.getWithEnv(SM4_KEY_LENGTH, SM4_DEFAULT_LENGTH);
		int sm4KeyLength = Integer.parseInt(sm4KeyLengthFromZK);
		if (StringUtils.isNotEmpty(sm4Key)) {
			byte[] key = getSM4KeyFromString(sm4Key, sm4KeyLength);
			keyBytesFromCache = key;
			return key;
		} else {
			throw new EncryptException("get encrypt key failed(encrypt key cannot be empty)");
		}
	}

	/**
	 * In random mode the IV is fetched from the key manager on every call and never cached;
	 * otherwise the first IV fetched is cached on the instance.
	 */
	private byte[] getSM4IV() {

		if (IV_MODE_RANDOM_FLAG) {
			return EncryptKeyFactory.getEncrypterKeyManager().getEncryptIvByte();
		}

		if (ivBytesFromCache != null) {
			return ivBytesFromCache;
		}
		byte[] iv = EncryptKeyFactory.getEncrypterKeyManager().getEncryptIvByte();
		ivBytesFromCache = iv;
		return iv;

	}

	/**
	 * 将原始字符串进行SM4加密
	 */
	@Override
	public String encrypt(String originalStr) throws EncryptException {
		try {
			byte[] key = getSM4Key();
			return encrypt(originalStr, key, getSM4IV());
		} catch (Exception ex) {
			throw new EncryptException(ex);
		}
	}

	/**
	 * 将SM4加密的字符串解密
	 */
	@Override
	public String decrypt(String encryptStr) throws EncryptException {
		try {
			byte[] key = getSM4Key();

			// Random mode passes no IV, because the private decrypt reads the IV from the suffixed
			// ciphertext itself.
			if (IV_MODE_RANDOM_FLAG) {
				return decrypt(encryptStr, key, null);
			} else {
				return decrypt(encryptStr, key, getSM4IV());
			}

		} catch (Exception ex) {
			throw new EncryptException(ex);
		}
	}

	/**
	 * 使用指定的SM4密钥加密
	 */
	@Override
	public String encrypt(String originalStr, String sm4Key, int length) throws EncryptException {
		try {
			byte[] key = getSM4KeyFromString(sm4Key, length);
			// The derived key bytes also serve as the CBC IV.
			return encrypt(originalStr, key, key);
		} catch (Exception ex) {
			throw new EncryptException(ex);
		}
	}

	/**
	 * 使用指定的SM4密钥解密
	 */
	@Override
	public String decrypt(String encryptStr, String sm4Key, int length) throws EncryptException {
		try {
			byte[] key = getSM4KeyFromString(sm4Key, length);
			return decrypt(encryptStr, key, key);
		} catch (Exception ex) {
			throw new EncryptException(ex);
		}
	}

	/**
	 * 获取SM4Key和IV byte数组
	 * 
	 * @param str
	 *            传入的原始key
	 * @param length
	 *            密钥长度
	 * @return
	 * @throws EncryptException
	 */
	private byte[] getSM4KeyFromString(String str, int length) throws EncryptException {
		// length/8 turns bits into characters, so 128 needs at least 16 characters; those yield
		// exactly 16 bytes only when each is a single byte in UTF-8.
		if (str == null || str.length() < length / 8) {
			throw new EncryptException("The given SM4 key or iv is too short.");
		} else {
			try {
				return str.substring(0, length / 8).getBytes(Charsets.UTF_8);
			} catch (Exception ex) {
				throw new EncryptException("An error has occurred when getting SM4 key:" + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Null input returns null before any key or cipher work.
	 */
	private String encrypt(String originalStr, byte[] sm4Key, byte[] ivBytes) throws IOException {
		if (originalStr == null) {
			return null;
		}
		SM4Context ctx = new SM4Context();
		ctx.setPadding(true);
		ctx.setMode(SM4.SM4_ENCRYPT);
		// Must run before the algorithm check below, because initCipher sets sm4CipherAlgorithm.
		SM4 sm4 = getCipherInstance();
		synchronized (CIPHER_LOCKER) {
			sm4.sm4_setkey_enc(ctx, sm4Key);
			byte[] encrypted;
			if (DEFAULT_CIPHER_ALGORITHM.equals(sm4CipherAlgorithm)) {
				encrypted = sm4.sm4_crypt_cbc(ctx, ivBytes, originalStr.getBytes("UTF-8"));
				// Example: a 16-byte IV and 32 bytes of ciphertext become 48 bytes, which are
				// Base64-encoded before the suffix is appended.
				if (IV_MODE_RANDOM_FLAG) {
					encrypted = joinIVAndData(ivBytes, encrypted);
					return new String(Base64.encodeBase64(encrypted)) + SUFFIX_IV16;
				}
			} else {
				// The first non-CBC call loads SM4EncrypterLaxHolder. If the class load fails
				// there, it surfaces as ExceptionInInitializerError, and later calls get
				// NoClassDefFoundError.
				encrypted = getCacheSM4EncrypterLax().encrypt(originalStr, ctx, sm4);
			}
			return new String(Base64.encodeBase64(encrypted));
		}
	}

	private String decrypt(String encryptStr, byte[] sm4Key, byte[] ivBytes) throws IOException {
		if (encryptStr == null) {
			return null;
		}
		String cipherText = encryptStr;
		SM4Context ctx = new SM4Context();
		ctx.setPadding(true);
		ctx.setMode(SM4.SM4_ENCRYPT);
		SM4 sm4 = getCipherInstance();
		byte[] decrypted;
		synchronized (CIPHER_LOCKER) {
			sm4.sm4_setkey_dec(ctx, sm4Key);

			if (DEFAULT_CIPHER_ALGORITHM.equals(sm4CipherAlgorithm)) {
				// In random mode, input without the suffix falls through to the else branch and
				// uses the IV the caller passed.
				if (IV_MODE_RANDOM_FLAG && isIv16ModeRandomData(cipherText)) {
					cipherText = cipherText.substring(0, cipherText.lastIndexOf(SUFFIX_IV16));
					byte[] ivAndData = Base64.decodeBase64(cipherText);

					// Example: with ivLength 16 and 48 decoded bytes, the first 16 bytes are the
					// IV and the other 32 are data; fewer than ivLength decoded bytes make the
					// array size negative and throw.
					byte[] iv = new byte[ivLength];
					byte[] data = new byte[ivAndData.length - ivLength];
					System.arraycopy(ivAndData, 0, iv, 0, ivLength);
					System.arraycopy(ivAndData, ivLength, data, 0, data.length);
					decrypted = sm4.sm4_crypt_cbc(ctx, iv, data);
				} else {
					decrypted = sm4.sm4_crypt_cbc(ctx, ivBytes, Base64.decodeBase64(cipherText));
				}

			} else {
				decrypted = getCacheSM4EncrypterLax().decrypt(Base64.decodeBase64(cipherText), ctx, sm4);
			}

		}
		// The decrypted bytes are read as UTF-8, the encoding that encrypt uses for the plaintext.
		return new String(decrypted, "UTF-8");
	}

	private boolean isIv16ModeRandomData(String encryptStr) {
		return encryptStr.endsWith(SUFFIX_IV16);
	}

	/**
	 * Puts the IV bytes first and the data bytes after them, the layout that the random-IV decrypt
	 * splits at ivLength.
	 */
	private static byte[] joinIVAndData(byte[] ivByte, byte[] data) {

		byte[] r = new byte[ivByte.length + data.length];
		System.arraycopy(ivByte, 0, r, 0, ivByte.length);
		System.arraycopy(data, 0, r, ivByte.length, data.length);
		return r;

	}

	private SM4EncrypterLax getCacheSM4EncrypterLax() {
		return SM4EncrypterLaxHolder.sm4EncrypterLax;
	}

	/**
	 * Holder idiom: the JVM initializes this class, and so loads the implementation, once and only
	 * on first access.
	 */
	private static class SM4EncrypterLaxHolder {

		private static SM4EncrypterLax sm4EncrypterLax;

		static {
			try {
				sm4EncrypterLax = ((SM4EncrypterLax) Class.forName(SM4_ENCRYPT_LAX_IMPL).newInstance());
			} catch (Exception e) {
				throw new EncryptException(e);
			}
		}

	}

}
