package kd.bos.encrypt;

/**
 * Shortcuts over the platform's encrypter (EncrypterFactory).
 */
public class Encrypters {
    private Encrypters() {
    }

    /**
     * The plain text of a value the platform encrypted; a value no encrypter recognises comes back
     * as it is, and null stays null.
     */
    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        return EncrypterFactory.getEncrypter().decode(value);
    }
}
