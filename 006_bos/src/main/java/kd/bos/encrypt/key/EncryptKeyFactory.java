/*
 * Reads encryption settings once, at class load, and exposes the configured key manager. The first
 * static block runs before the second, so the IV mode and length are set before the key manager is
 * instantiated. The package-private IV getters back the default methods in EncryptKeyManager.
 */
package kd.bos.encrypt.key;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.util.EncryptProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptKeyFactory {

	private final static String KEY_MANAGER_CLASSNAME = "kd.bos.encrypt.keyManager";

	private static final String DEFAULT_KEY_MANAGER =
			"kd.bos.encrypt.key.MCEncryptKeyManagerImpl";

	private static final Logger log =
			LoggerFactory.getLogger(EncryptKeyFactory.class);

	private static final String ENCRYPT_IV_MODE = "kd.bos.encrypt.iv.mode";

	private static final String ENCRYPT_IV_LENGTH = "kd.bos.encrypt.iv.length";

	private static final String ENCRYPT_IV_MODE_RANDOM = "random";

	private static boolean IV_MODE_RANDOM_FLAG = false;

	private static int ivLength = 16;


	static {
		// Random mode is on only when the property equals random exactly, case included; any other
		// value, or none, means a fixed IV.
		IV_MODE_RANDOM_FLAG =  ENCRYPT_IV_MODE_RANDOM.equals(EncryptProperties.getWithEnv(ENCRYPT_IV_MODE));
		ivLength = EncryptProperties.getInteger(ENCRYPT_IV_LENGTH, 16);
	}



	private static EncryptKeyManager instance = null;

	static {

		String className = EncryptProperties.getWithEnv(KEY_MANAGER_CLASSNAME, DEFAULT_KEY_MANAGER);

		try {
			Class<?> cls = Class.forName(className);
			instance = (EncryptKeyManager) cls.newInstance();
		} catch (Exception e) {
			String msg = "can't find implement class for interface kd.bos.encrypt.keyManager ";
			log.error(msg, e);
			// Throwing from the static initializer makes class initialization fail, so a bad
			// kd.bos.encrypt.keyManager blocks every later use of this class.
			throw new EncryptException(msg, e);
		}

	}

	public static EncryptKeyManager getEncrypterKeyManager() {
		return instance;
	}

	static boolean isRandomIV() {
		return IV_MODE_RANDOM_FLAG;
	}

	static int getIvLength() {
		return ivLength;
	}

}
