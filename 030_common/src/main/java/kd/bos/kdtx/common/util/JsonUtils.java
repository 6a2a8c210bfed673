package kd.bos.kdtx.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.kdtx.common.exception.KdtxException;

/**
 * 事务参数的 json 序列化；分支调度端按参数类型名用 Jackson 读回
 */
public class JsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String getParasStr(Object paras) {
		try {
			return MAPPER.writeValueAsString(paras);
		} catch (JsonProcessingException e) {
			throw new KdtxException(e);
		}
	}
}
