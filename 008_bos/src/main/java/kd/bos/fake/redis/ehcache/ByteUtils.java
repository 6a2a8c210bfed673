package kd.bos.fake.redis.ehcache;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Binary keys and values of the fake store as hex text and back.
 */
public class ByteUtils {
    private ByteUtils() {
    }

    public static String toHexString(byte[] bytes) {
        return Hex.encodeHexString(bytes);
    }

    public static byte[] hexStringToByte(String hex) {
        try {
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
