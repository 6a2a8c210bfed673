package kd.bos.xdb.eventbus.redis;

import kd.bos.context.RequestContext;

/**
 * A Redis store of the current account: its keys carry the account id of the request that
 * creates it.
 */
public class AccountRedisStore extends RedisStore {

	public AccountRedisStore(String keyPrefix, int timeoutSeconds) {
		super(RequestContext.get().getAccountId() + '#' + keyPrefix, timeoutSeconds);
	}
}
