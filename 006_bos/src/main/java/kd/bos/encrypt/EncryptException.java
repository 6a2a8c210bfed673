package kd.bos.encrypt;

/**
 * Thrown when an encrypter cannot be made or a text cannot be encrypted or decrypted.
 */
public class EncryptException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EncryptException(String message) {
		super(message);
	}

	public EncryptException(String message, Throwable cause) {
		super(message, cause);
	}

	public EncryptException(Throwable cause) {
		super(cause);
	}

}
