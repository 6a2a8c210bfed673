/*
 * Deprecated contract for encrypting and decrypting bytes with a string password.
 */
package kd.bos.login.utils;

/**
 * <p>
 * 《WAIT CLEAR：此接口已废弃待删除》
 */
@Deprecated
public interface DESUtilsEncrypter {

	byte[] encrypt(byte[] data, String pass);

	byte[] decrypt(byte[] data, String pass);

}
