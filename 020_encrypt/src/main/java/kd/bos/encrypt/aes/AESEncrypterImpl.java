/*
 * Encrypts and decrypts strings with AES and carries the ciphertext as Base64 text. One Cipher per
 * instance is created lazily under a double-checked lock, using a transformation named by a system
 * property. That happens only once one of two other system properties shows the key settings are
 * present. The key and IV come once from EncryptKeyFactory's key manager and are cached for the
 * one-argument methods. The three-argument overloads derive both from a caller-supplied string.
 * Every operation initializes and runs the shared cipher inside one static lock.
 */
package kd.bos.encrypt.aes;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.key.EncryptKeyFactory;
import kd.bos.util.StringUtils;

import java.util.Base64;

/**
 * 使用AES128加密算法
 */
public class AESEncrypterImpl implements AESEncrypter {
  /**
   * Both locks are static, so every instance shares them: cipherInitLock guards the one-time
   * creation of the cipher, and cipherLock serializes each init-plus-doFinal pair.
   */
  private static final Object cipherInitLock = new Object();
  private static final Object cipherLock = new Object();
  private static final String KEY_ALGORITHM = "AES";
  private static final String AES_DEFAULT_LENGTH = "128";
  private static final String AES_KEY_LENGTH = "kd.bos.encrypt.keyLength";
  private static final String AES_CIPHER_ALGORITHM = "kd.bos.encrypt.aesAlgorithm";
  private static final String DEFAULT_CIPHER_ALGORITHM = "AES";
  private Cipher cipher = null;
  /**
   * Volatile so the key that getAesKey publishes is visible to other threads; ivBytesFromCache is
   * assigned just before it, so a thread that reads a non-null key also sees the matching IV.
   */
  private volatile SecretKeySpec keyFromCache = null;
  private IvParameterSpec ivBytesFromCache;
  private SecureRandom secureRandom = new SecureRandom();
  /**
   * Replaced by the configured transformation in initCipher; cipherInit reads it to decide whether
   * the IV is passed.
   */
  private String aesCipherAlgorithm = DEFAULT_CIPHER_ALGORITHM;

  /**
   * 获取Cipher对象
   *
   * @return Cipher对象
   */
  private Cipher getCipherInstance() {
    // Double-checked creation: the unlocked test keeps the common path lock-free, and the second
    // test inside the lock stops two threads from both creating a cipher.
    if (cipher == null) {
      synchronized (cipherInitLock) {
        if (cipher == null) {
          initCipher();
        }
      }
    }
    return cipher;
  }

  /**
   * 初始化Cipher类实例，由调用方加锁，只让初始化一次
   */
  private void initCipher() {
    // The cipher is created only when one of these two system properties is non-empty; otherwise
    // an EncryptException is thrown and cipher stays null, so the next call tries again.
    boolean isZkReaded = StringUtils.isNotEmpty(System.getProperty("kd.bos.encrypt.encryptKey"))
        || StringUtils.isNotEmpty(System.getProperty("redis.serversForSession"));
    if (isZkReaded) {
      try {
        aesCipherAlgorithm
            = System.getProperty(AES_CIPHER_ALGORITHM, DEFAULT_CIPHER_ALGORITHM);
        // Any failure here, such as an unknown transformation name, is wrapped as
        // EncryptException.
        cipher = Cipher.getInstance(aesCipherAlgorithm);
        return;
      } catch (Exception ex) {
        throw new EncryptException(
            "Failed to create AESEncrypt because the cipher initialization is failed, reason:", ex);
      }
    }
    throw new EncryptException(
        "cannot init AESEncrypt, because the " +
            "AES_KEY[MC-Key:" + "kd.bos.encrypt.encryptKey" +
            "]from zookeeper) is still null.");
  }

  /**
   * 获取密钥对象 返回对象是支持线程安全的
   *
   * @return 密钥对象
   */
  private SecretKeySpec getAesKey() {
    if (keyFromCache != null) {
      return keyFromCache;
    }
    String aesKey = EncryptKeyFactory.getEncrypterKeyManager().getEncryptKey();
    // The key length in bits comes from a system property and defaults to 128; a non-numeric value
    // throws NumberFormatException, which the public encrypt and decrypt wrap as EncryptException.
    String aesKeyLengthFromZK = System.getProperty(AES_KEY_LENGTH, AES_DEFAULT_LENGTH);
    int aesKeyLength = Integer.parseInt(aesKeyLengthFromZK);
    if (StringUtils.isNotEmpty(aesKey)) {
      SecretKeySpec key = getAESKeyFromString(aesKey, aesKeyLength);
      // The IV is read from the key manager only on this first load and is then reused with the
      // cached key.
      String ivFromZK = EncryptKeyFactory.getEncrypterKeyManager().getEncryptIvKey();
      ivBytesFromCache = getAESIvFromString(ivFromZK);
      keyFromCache = key;
      return key;
    } else {
      throw new EncryptException("get encrypt key failed(encrypt key cannot be empty)");
    }
  }

  @Override
  public String encrypt(String originalStr) throws EncryptException {
    try {
      SecretKeySpec key = getAesKey();
      // Read after getAesKey, which fills the IV on its first successful call.
      IvParameterSpec iv = ivBytesFromCache;
      return encrypt(originalStr, key, iv);
    } catch (Exception ex) {
      // 加密中的各类异常都统一处理吧
      throw new EncryptException(ex);
    }
  }

  @Override
  public String decrypt(String encryptStr) throws EncryptException {
    try {
      Key key = getAesKey();
      IvParameterSpec iv = ivBytesFromCache;
      return decrypt(encryptStr, key, iv);
    } catch (Exception ex) {
      // 解密中的各类异常都统一处理吧
      throw new EncryptException(ex);
    }
  }

  /**
   * 加密
   *
   * @param originalStr 原始字符串
   * @param aesKey      密钥
   * @param length      密钥长度
   * @return 加密后的字符串
   * @throws EncryptException
   */
  public String encrypt(String originalStr, String aesKey, int length)
      throws EncryptException {
    try {
      // Key and IV are both cut from the same string: with length 128, the first 16 characters
      // give the key and the first 16 UTF-8 bytes give the IV, so decrypt must get the same string
      // and length.
      SecretKeySpec key = getAESKeyFromString(aesKey, length);
      IvParameterSpec iv = getAESIvFromString(aesKey);
      return encrypt(originalStr, key, iv);
    } catch (Exception ex) {
      throw new EncryptException(ex);
    }
  }

  /**
   * 解密
   *
   * @param encryptStr 待解密的字符串
   * @param aesKey     密钥
   * @param length     密钥长度
   * @return 解密后的字符串
   * @throws EncryptException
   */
  public String decrypt(String encryptStr, String aesKey, int length)
      throws EncryptException {
    try {
      // Derives key and IV exactly as the matching encrypt overload does, so only text it produced
      // with the same arguments decodes.
      Key key = getAESKeyFromString(aesKey, length);
      IvParameterSpec iv = getAESIvFromString(aesKey);
      return decrypt(encryptStr, key, iv);
    } catch (Exception ex) {
      throw new EncryptException(ex);
    }
  }

  private SecretKeySpec getAESKeyFromBuiltinResource(int length) {
    try (InputStream in =
        getClass().getResourceAsStream("/kd/bos/aes/aeskey.txt")) {
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      String str = br.readLine();
      return getAESKeyFromString(str, length);
    } catch (IOException e) {
      throw new EncryptException(e);
    }
  }

  private SecretKeySpec getAESKeyFromString(String str, int length) throws EncryptException {
    // Needs at least length/8 characters, so 128 needs 16 and 256 needs 32; a null string fails
    // the same way.
    if ((str == null) || (str.length() < length / 8)) {
      throw new EncryptException("The given AES key is too short.");
    }
    try {
      // The cut counts characters, so the key has exactly length/8 bytes only when each of those
      // characters encodes to one UTF-8 byte; each wider character adds bytes.
      byte[] keyBytes = str.substring(0, length / 8).getBytes(Charsets.UTF_8);
      return new SecretKeySpec(keyBytes, KEY_ALGORITHM);
    } catch (Exception ex) {
      throw new EncryptException("An error has occurred when getting AES key:" + ex.getMessage(),
          ex);
    }
  }

  private IvParameterSpec getAESIvFromString(String str) throws EncryptException {
    // The check counts characters, and the UTF-8 encoding has at least as many bytes, so bytes 0
    // to 15 always exist.
    if ((str == null) || (str.length() < 16)) {
      throw new EncryptException("The given AES IvKey is too short.");
    }
    try {
      return new IvParameterSpec(str.getBytes(Charsets.UTF_8), 0, 16);
    } catch (Exception ex) {
      throw new EncryptException("An error has occurred when getting AES IvKey:" + ex.getMessage(),
          ex);
    }
  }

  private void cipherInit(int mode, Key aesKey, IvParameterSpec iv)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    // Called first so that initCipher has run and set aesCipherAlgorithm before the test below
    // reads it.
    if (getCipherInstance() == null) {
      throw new EncryptException("Failed to create encrypt because the cipher initialization is failed");
    }
    // Bare "AES" and AES/ECB modes take no IV, so these are initialized with the SecureRandom
    // only; every other configured mode gets the cached or derived IV.
    if (aesCipherAlgorithm.equals(DEFAULT_CIPHER_ALGORITHM) || aesCipherAlgorithm
        .startsWith("AES/ECB")) {
      getCipherInstance().init(mode, aesKey, secureRandom);
    } else {
      getCipherInstance().init(mode, aesKey, iv);
    }
  }

  private String encrypt(String originalStr, SecretKeySpec aesKey, IvParameterSpec iv)
      throws InvalidKeyException, BadPaddingException,
      IllegalBlockSizeException, InvalidAlgorithmParameterException {
    // Null input passes through as null instead of failing.
    if (originalStr == null) {
      return null;
    }
    byte[] bytes;
    /**
     * CIpher 对象不是线程安全的，所以加锁保护
     */
    synchronized (cipherLock) {
      // Init and doFinal stay in one critical section because init resets the shared cipher's mode
      // and key, and another thread's init between them would change the result.
      cipherInit(Cipher.ENCRYPT_MODE, aesKey, iv);
      bytes = getCipherInstance().doFinal(originalStr.getBytes(Charsets.UTF_8));
    }
    // The basic encoder emits no line breaks.
    Base64.Encoder encoder = Base64.getEncoder();
    return encoder.encodeToString(bytes);
  }

  private String decrypt(String encryptStr, Key aesKey, IvParameterSpec iv) throws InvalidKeyException,
      IOException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
    if (encryptStr == null) {
      return null;
    }
    // The MIME decoder accepts input split into lines and skips characters outside the Base64
    // alphabet, so wrapped ciphertext still decodes; decoding runs before the lock is taken.
    Base64.Decoder decoder = Base64.getMimeDecoder();
    byte[] bytes = decoder.decode(encryptStr);
    byte[] result;
    /**
     * Cipher 对象不是线程安全的，初始化与运算在同一把锁内完成
     */
    synchronized (cipherLock) {
      cipherInit(Cipher.DECRYPT_MODE, aesKey, iv);
      result = getCipherInstance().doFinal(bytes);
    }
    // The plaintext bytes are read back as UTF-8, matching how encrypt encoded them.
    return new String(result, Charsets.UTF_8);
  }
}
