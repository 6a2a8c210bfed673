/*
 * Resolves the encryption key once per instance and caches it in a field. Sources are tried in
 * order: an encryptKey entry in /app.properties on the classpath, then the
 * kd.bos.encrypt.encryptKey setting passed through Encrypters.decode, then the first line of the
 * bundled /kd/bos/aes/aeskey.txt resource.
 */
package kd.bos.encrypt.key;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.util.EncryptProperties;
import kd.bos.util.StringUtils;

public class MCEncryptKeyManagerImpl implements EncryptKeyManager {

    public static final String ENCRYPT_KEY = "kd.bos.encrypt.encryptKey";

    private static final String BUILTIN_RESOURCE = "/kd/bos/aes/aeskey.txt";

    private String ENCRYPT_VALUE = null;

    @Override
    public String getEncryptKey() {

        // An empty or null cached value counts as unset, so the lookup runs again on the next
        // call.
        if (StringUtils.isNotEmpty(ENCRYPT_VALUE)) {
            return ENCRYPT_VALUE;
        }

        //从app.properties获取
        ENCRYPT_VALUE = getEncryptKeyByConfigFile();

        //从app.properties获取, 说明配置了密钥
        if (StringUtils.isNotEmpty(ENCRYPT_VALUE)) {
            return ENCRYPT_VALUE;
        }

        String keyFromZK = EncryptProperties.getWithEnv(ENCRYPT_KEY);
        if (StringUtils.isNotEmpty(keyFromZK)) {
            ENCRYPT_VALUE = Encrypters.decode(keyFromZK);
        } else {
            ENCRYPT_VALUE = getKeyFromBuiltinResource();
        }

        return ENCRYPT_VALUE;
    }

    private String getKeyFromBuiltinResource() {
        try (InputStream in = getClass().getResourceAsStream(BUILTIN_RESOURCE)) {
            if (in == null) {
                throw new IOException("Encrypt key resource not found: " + BUILTIN_RESOURCE);
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            // Only the first line is read, using the platform default charset; an empty resource
            // gives null, which getEncryptKey returns as is.
            ENCRYPT_VALUE = br.readLine();
            return ENCRYPT_VALUE;
        } catch (IOException e) {
            throw new EncryptException(e);
        }
    }

    private String getEncryptKeyByConfigFile() {

        Properties properties = new Properties();
        try (InputStream inputStream =
                     getClass().getResourceAsStream("/app.properties")) {
            if (inputStream != null) {
                properties.load(inputStream);
                String encryptKey = properties.getProperty("encryptKey");
                if (StringUtils.isNotEmpty(encryptKey)) {
                    return encryptKey;
                }
            }
        } catch (Exception ignore) {
        }
        // Any failure while reading app.properties is swallowed and treated as no key, so lookup
        // falls through to the next source.
        return null;
    }

}
