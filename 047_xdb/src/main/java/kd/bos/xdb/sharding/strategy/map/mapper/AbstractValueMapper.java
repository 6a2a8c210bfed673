/*
 * Base for value mappers that keeps the parameter map given at construction for subclasses to
 * read.
 */
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.Map;

public abstract class AbstractValueMapper implements ValueMapper
{
	protected final Map<String, String> paramMap;

	public AbstractValueMapper(Map<String, String> paramMap)
	{
		this.paramMap = paramMap;
	}
}
