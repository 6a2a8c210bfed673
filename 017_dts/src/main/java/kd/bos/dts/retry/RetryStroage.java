package kd.bos.dts.retry;

import java.util.List;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * The stored row ids of sync configs still to retry, per config id, for the current account.
 */
public interface RetryStroage {

    static RetryStroage get() {
        return RetryStroageRedisImpl.getInstance();
    }

    void store(DestinationTransRule destination, String entityNumber, List<Object> ids);

    List<Long> queryRetryList();

    List<Object> queryRetryIds(Long config);

    void removeItem(Long config);

    DestinationRuleConfig getConfig(Long config);
}
