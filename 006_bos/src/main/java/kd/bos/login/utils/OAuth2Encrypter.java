/*
 * Deprecated contract for building an OAuth authorization header from the request method, URL,
 * consumer and token credentials, timestamp, nonce, version, signature method, parameters and
 * charset.
 */
package kd.bos.login.utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * <p>
 * 《WAIT CLEAR：此接口已废弃待删除》
 */
@Deprecated
public interface OAuth2Encrypter {

	String generateAuthorizationHeader(String method, String URL, String consumerKey, long timestamp, String nonce,
			float oauthVersion, String oauthSignatureMethod, String oauthToken, String oauthTokenSecret,
			String consumerSecret, Map<String, Object> params, String charset)
			throws URISyntaxException, IOException, GeneralSecurityException;

}
