/*
 * Deprecated contract that produces a signature from an id, secret, request time and list.
 */
package kd.bos.login.utils;

import java.util.List;

/**
 * <p>
 * 《WAIT CLEAR：此接口已废弃待删除》
 */
@Deprecated
public interface SignEncrypter {

	String genSign(String id, String secret, String requestTime, List<String> list) throws Exception;

}
