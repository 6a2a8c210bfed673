/*
 * Supplies the encryption key, with default methods that either take an IV from the key or
 * generate a random one, following the mode and length read by EncryptKeyFactory.
 */
package kd.bos.encrypt.key;

import com.google.common.base.Charsets;

import java.security.SecureRandom;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.sm4.SM4Util;
import kd.bos.util.StringUtils;

public interface EncryptKeyManager {

    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * generator.
     */
    SecureRandom secureRandom = new SecureRandom();
	String ENCRYPT_IVKEY = "kd.bos.encrypt.encryptIvKey";

	String getEncryptKey();

    default String getEncryptIvKey() {
        if (isRandomIV()) {
            // Half the IV length is used: with the default 16, 8 random bytes are generated, and
            // an odd length such as 15 rounds down to 7.
            byte[] data = new byte[getIvLength() / 2];
            secureRandom.nextBytes(data);
            return SM4Util.getHexString(data);
        } else {
            String ivFromZK = System.getProperty(ENCRYPT_IVKEY);
            if(StringUtils.isEmpty(ivFromZK)){
            	ivFromZK = getEncryptKey();
            }
            // The string is returned whole, not cut to the IV length, unlike in getEncryptIvByte.
            if (ivFromZK != null && ivFromZK.length() >= getIvLength()) {
                return ivFromZK;
            } else {
                throw new EncryptException("The given iv is too short.");
            }
        }
    }


    default byte[] getEncryptIvByte() {
        if (isRandomIV()) {
            byte[] data = new byte[getIvLength()];
            secureRandom.nextBytes(data);
            return data;
        } else {
            String ivFromZKStr = System.getProperty(ENCRYPT_IVKEY);
            if(StringUtils.isEmpty(ivFromZKStr)){
            	ivFromZKStr = getEncryptKey();
            }
            if (ivFromZKStr != null && ivFromZKStr.length() >= getIvLength() ) {
            	// With length 16, a 32-character key yields its first 16 characters as UTF-8,
            	// which is 16 bytes when all are ASCII and more otherwise.
            	return ivFromZKStr.substring(0, getIvLength()).getBytes(Charsets.UTF_8);
            } else {
                throw new EncryptException("The given iv is too short.");
            }
        }
    }

    default boolean isRandomIV() {
        return EncryptKeyFactory.isRandomIV();
    }

    default int getIvLength() {
        return EncryptKeyFactory.getIvLength();
    }

}
