package kd.bos.xdb.sharding.strategy.map.mapper;

import kd.bos.xdb.sharding.config.FieldType;

/**
 * 值映射,外部可实现该接口以自定义值到固定数值的映射
 */
@FunctionalInterface
public interface ValueMapper
{
	/**
	 * 获取映射值
	 *
	 * @param fieldIndex 字段在分表中的索引
	 * @param value      原始值
	 * @param fieldType  字段类型
	 * @param field      字段名
	 * @return 映射值
	 */
	Object mapValue(int fieldIndex, String field, FieldType fieldType, Object value);
}
