/*
 * Gives serializable responses a default JSON form through JSONUtils, yielding null instead of
 * throwing if serialization fails.
 */
package kd.bos.kdtx.common.invoke;

import java.io.IOException;
import java.io.Serializable;

import kd.bos.util.JSONUtils;

/**
 * @description TCCResponse的方法，默认实现
 */
public interface DtxResponse extends Serializable {

	/**
	 * 将执行结果已json的格式返回
	 */
	default String toJsonString() {
		try {
			return JSONUtils.toString(this);
		} catch (IOException e) {
			return null;
		}
	}
}
