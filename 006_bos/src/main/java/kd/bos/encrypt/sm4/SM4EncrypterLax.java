/*
 * Deprecated hook that SM4EncrypterImpl uses to encrypt and decrypt whenever its algorithm setting
 * is not CBC.
 */
package kd.bos.encrypt.sm4;

import kd.bos.encrypt.EncryptException;

/**
 * <p>
 * 《WAIT CLEAR：此接口已废弃待删除》
 */
@Deprecated
public interface SM4EncrypterLax {

	byte[] encrypt(String originalStr, SM4Context ctx, SM4 sm4) throws EncryptException;

	byte[] decrypt(byte[] bytes, SM4Context ctx, SM4 sm4) throws EncryptException;

}
