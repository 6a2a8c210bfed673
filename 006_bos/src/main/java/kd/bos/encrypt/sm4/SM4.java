/*
 * Runs SM4 through a new Cipher from one shared BouncyCastle provider instance on each call. The
 * SM4Context carries the key, direction and padding flag from the setkey call to the crypt call.
 * Both crypt methods go through one private routine that differs only in the mode name and the IV.
 */
package kd.bos.encrypt.sm4;

import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.EncryptException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The SM4 block cipher (16-byte key and block) in ECB and CBC mode; the cipher work is done by
 * BouncyCastle's SM4. Set the key and direction on an SM4Context first with sm4_setkey_enc or
 * sm4_setkey_dec.
 */
public class SM4 {

	public static final int SM4_ENCRYPT = 1;

	public static final int SM4_DECRYPT = 0;

	private static final String ALGORITHM = "SM4";

	private static final Provider PROVIDER = new BouncyCastleProvider();

	public void sm4_setkey_enc(SM4Context ctx, byte[] key) {
		ctx.setMode(SM4_ENCRYPT);
		ctx.setKey(key);
	}

	public void sm4_setkey_dec(SM4Context ctx, byte[] key) {
		ctx.setMode(SM4_DECRYPT);
		ctx.setKey(key);
	}

	public byte[] sm4_crypt_ecb(SM4Context ctx, byte[] input) throws EncryptException {
		return crypt(ctx, "ECB", null, input);
	}

	public byte[] sm4_crypt_cbc(SM4Context ctx, byte[] iv, byte[] input) throws EncryptException {
		return crypt(ctx, "CBC", iv, input);
	}

	private byte[] crypt(SM4Context ctx, String mode, byte[] iv, byte[] input) throws EncryptException {
		// With padding on, CBC gives "SM4/CBC/PKCS5Padding"; with it off, the input must already
		// be a whole number of 16-byte blocks or doFinal fails.
		String transformation = ALGORITHM + "/" + mode + (ctx.isPadding() ? "/PKCS5Padding" : "/NoPadding");
		// Any mode other than SM4_ENCRYPT decrypts.
		int opmode = ctx.getMode() == SM4_ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		try {
			Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
			SecretKeySpec key = new SecretKeySpec(ctx.getKey(), ALGORITHM);
			// ECB takes no IV, so a null iv selects the key-only init.
			if (iv == null) {
				cipher.init(opmode, key);
			} else {
				cipher.init(opmode, key, new IvParameterSpec(iv));
			}
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new EncryptException(e);
		}
	}

}
