/*
 * Deprecated contract for string encryption and decryption with a string key.
 */
package kd.bos.login.utils;

/**
 * <p>
 *《WAIT CLEAR：此接口已废弃待删除》
 */
@Deprecated
public interface AESUtilsEncrypter {

	String encrypt(String dataString, String keyString);

	String decrypt(String dataString, String keyString);

}
