package kd.bos.kdtx.common.factory;

import kd.bos.kdtx.common.entity.McpResult;

/**
 * @Description: 手动补偿事务接口类
 */
public interface ManualCompensate {
	/**
	 * 人工补偿事务的实现
	 * 
	 * @param userInput
	 *            用户输入
	 * @return 补偿结果，事务成功或者失败，补偿结果描述
	 */
	McpResult doCompensate(Object userInput);
}
