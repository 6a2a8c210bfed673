package kd.bos.encrypt.sm4;

/**
 * State of one SM4 operation: the key and the direction (set by SM4.sm4_setkey_enc/dec) and
 * whether PKCS#7 padding is used.
 */
public class SM4Context {

	private int mode = SM4.SM4_ENCRYPT;

	private boolean padding = true;

	private byte[] key;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isPadding() {
		return padding;
	}

	public void setPadding(boolean padding) {
		this.padding = padding;
	}

	byte[] getKey() {
		return key;
	}

	void setKey(byte[] key) {
		this.key = key;
	}

}
