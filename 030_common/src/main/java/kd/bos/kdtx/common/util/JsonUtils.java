/*
 * Wraps JSONUtils.toString so that its checked IOException comes out as an unchecked KdtxException
 * that keeps the cause.
 */
package kd.bos.kdtx.common.util;

import java.io.IOException;

import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.util.JSONUtils;

/**
 * 事务参数的 json 序列化；分支调度端按参数类型名用 Jackson 读回
 */
public class JsonUtils {

	public static String getParasStr(Object paras) {
		try {
			return JSONUtils.toString(paras);
		} catch (IOException e) {
			throw new KdtxException(e);
		}
	}
}
