/*
 * Base for sharding strategies configured by a string parameter map, which subclasses read.
 */
package kd.bos.xdb.sharding.strategy;

import java.util.Map;

public abstract class BaseCustomStrategy extends AbstractShardingStrategy {
	protected Map<String, String> paramMap;

	public BaseCustomStrategy(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}

}
