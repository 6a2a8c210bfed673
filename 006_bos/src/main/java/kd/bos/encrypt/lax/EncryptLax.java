/*
 * Declares deprecated operations for MD5 hashing, key and IV derivation, password encoding and
 * byte or string symmetric encryption, which EncryptUtils and AESUtils call on one reflectively
 * loaded implementation.
 */
package kd.bos.encrypt.lax;

import java.security.Key;

/**
 * <p>
 * 《WAIT CLEAR：此接口已废弃待删除》
 */
@Deprecated
public interface EncryptLax {

    byte[] MD_5_Hash(byte[] buf, int offset, int length);

    byte[] addMD_5(byte[] md5Byte, byte[] bodyByte);

    void getKeyIV(String encryptKey, byte[] key, byte[] iv);

    String encryptWithEncodeBase64UTF8(String orginalContent, Key key);


    String encryptPSW(String strSrc);

    byte[] decrypt(byte[] data, byte[] key);

    String decrypt(String dataString, String keyString);

    byte[] encrypt(byte[] data, byte[] key);

    String encrypt(String dataString, String keyString);

    Key toKey(byte[] key);


}
