package kd.bos.eye.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import kd.bos.eye.auth.SessionStore;

/**
 * The login's password crypto: a user's RSA key pair (its private key kept in the distributed cache
 * 30 minutes, so any node decrypts), the console encrypting the password with the public key
 * (RSA/ECB/PKCS1Padding, Base64); stored passwords as SHA-256 hex.
 */
public class MonitorLoginUtils {
    private static final String KEY_PREFIX = "monitor_login_rsa_";

    /**
     * A new key pair for the user; gives the public key (X.509, Base64).
     */
    public static String getBase64PublicKeyByUserName(String userName) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            SessionStore.get().getCache().put(KEY_PREFIX + userName,
                    Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()), 30 * 60);
            return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The password decrypted with the user's private key.
     */
    public static String getDecryptPassword(String userName, String password) throws Exception {
        String key = SessionStore.get().getCache().get(KEY_PREFIX + userName);
        if (key == null) {
            throw new IllegalStateException("no public key was given for " + userName);
        }
        PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.getDecoder().decode(password)), StandardCharsets.UTF_8);
    }

    public static String encryptPSWWihtSHA256(String password) {
        if (password == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
