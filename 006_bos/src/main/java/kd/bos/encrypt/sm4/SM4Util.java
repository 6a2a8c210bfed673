package kd.bos.encrypt.sm4;

import org.bouncycastle.util.encoders.Hex;

/**
 * Helpers around SM4: hex text of bytes.
 */
public class SM4Util {

	private SM4Util() {
	}

	/**
	 * @return the bytes as lower-case hex text, two characters a byte
	 */
	public static String getHexString(byte[] bytes) {
		return Hex.toHexString(bytes);
	}

}
