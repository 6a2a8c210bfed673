package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;

/**
 * OperateOption为数据库操作设置选项
 * 
 */
public abstract class OperateOption implements Serializable {
	private static final long serialVersionUID = 5417909682152431576L;

	/**
	 * 更新保存单据体或者分录的时候，是否更新单据头修改日期
	 */
	public static final String UPDATEMODIFYDATE = "updateModifyDate";
	/**
	 * 操作主体的ID（默认为当前用户的ID）
	 */
	public static final String CURRENTUSERID = "currentUserId";

	/**
	 * 创建一个操作选项
	 */
	public static OperateOption create() {
		// The default implementation keeps keys case-insensitive.
		return new OperateOptionPrivate();
	}

	/**
	 * 合并两个OperateOption
	 * @param baseOption
	 */
	public OperateOption merge(OperateOption baseOption) {
		// null or the same object returns this unchanged. Otherwise this object's values take
		// precedence and baseOption fills the gaps.
		if ((baseOption != null) && !this.equals(baseOption)) {
			return new MergedOperateOption(this, baseOption);
		}
		return this;
	}

	/**
	 * 返回当前对象的复制对象
	 * @return 复制后的对象
	 */
	public abstract OperateOption copy();

	/**
	 * 将other中存在（假设值为a）的值，而当前对象中不存在（或者可以說不覆蓋原有）的值设置为a
	 * @param other
	 * @return
	 */
	public abstract OperateOption mergeValue(OperateOption other);

	/**
	 * 返回所有的键值对
	 * @return 所有的键值对（大小写不敏感）
	 */
	public abstract Map<String, String> getVariables();

	/**
	 * 获取变量的值，获取失败返回null
	 * @param name 变量名
	 * @param result 返回的结果
	 * @return 是否获取成功
	 */
	public abstract boolean tryGetVariableValue(String name, RefObject<String> result);

	/**
	 * 获取变量的值，获取失败返回默认值
	 * @param name 变量名
	 * @param defaultValue 默认值
	 * @return 返回变量的值，获取失败返回默认值
	 */
	public String getVariableValue(String name, String defaultValue) {
		RefObject<String> result = new RefObject<String>();
		// The default is used only when the name is missing. A name mapped to null returns null.
		if (!this.tryGetVariableValue(name, result)) {
			return defaultValue;
		}
		return result.getValue();
	}

	/**
	 * 获取变量的值，若变量不存在，则抛出异常
	 * @param name 变量名
	 * @return 返回变量的值
	 */
	public String getVariableValue(String name) {
		RefObject<String> result = new RefObject<String>();
		// A missing name is an error here, unlike the overload that takes a default value.
		if (!this.tryGetVariableValue(name, result)) {
			throw new ORMDesignException("??????", String.format(ResManager.loadKDString("从额外选项OperateOption中获取变量失败，变量[%s]不存在！", "OperateOption_0", "bos-dataentity"), name));
		}
		return result.getValue();
	}

	/**
	 * 是否存在指定变量
	 * @param name 变量名
	 * @return 是否存在
	 */
	public abstract boolean containsVariable(String name);

	/**
	 * 设置变量的值
	 * @param name 变量名
	 * @param value 变量值
	 */
	public abstract void setVariableValue(String name, String value);

	/**
	 * 移除变量
	 * @param name 变量名
	 * @return 是否成功
	 */
	public abstract boolean removeVariable(String name);
}
