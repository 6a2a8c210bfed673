package kd.bos.encrypt.sm4;

import java.nio.charset.StandardCharsets;

import kd.bos.encrypt.EncryptException;

/**
 * The SM4 path SM4EncrypterImpl takes (loaded by name) when the configured algorithm
 * (kd.bos.encrypt.sm4Algorithm) is not CBC: SM4 in ECB mode, no IV.
 */
@Deprecated
public class SM4EncrypterLaxImpl implements SM4EncrypterLax {

	@Override
	public byte[] encrypt(String originalStr, SM4Context ctx, SM4 sm4) throws EncryptException {
		return sm4.sm4_crypt_ecb(ctx, originalStr.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public byte[] decrypt(byte[] bytes, SM4Context ctx, SM4 sm4) throws EncryptException {
		return sm4.sm4_crypt_ecb(ctx, bytes);
	}

}
