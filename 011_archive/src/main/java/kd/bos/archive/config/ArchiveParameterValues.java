/*
 * One account's archive parameters in a map guarded by the instance lock; every map accessor is
 * synchronized.
 */
package kd.bos.archive.config;

import java.util.HashMap;
import java.util.Map;

public class ArchiveParameterValues {

    private final Map<String, Object> valueMap = new HashMap<>();

    public synchronized boolean isEnable() {
        // A missing "enable" key counts as false; a present value is cast to boolean.
        return valueMap.get("enable") == null ? false : (boolean) valueMap.get("enable");
    }

    public synchronized void setEnable(boolean b) {
        valueMap.put("enable", b);
    }

    public synchronized void putAll(Map<String, Object> valueMap) {
        this.valueMap.putAll(valueMap);
    }

    public synchronized Map<String, Object> getAll() {
        // Returns a copy, so callers can read or log it without holding the lock.
        return new HashMap<>(valueMap);
    }

    public synchronized boolean isEmpty() {
        return valueMap.isEmpty();
    }

    /**
     * 按归档开关把给定的帐套加入或移出已启用归档的帐套集合
     */
    public void flushToMovingService(String accountId) {
        if (isEnable()) {
            AccountEnable.getEnableAccountIds().add(accountId);
        } else {
            AccountEnable.getEnableAccountIds().remove(accountId);
        }
    }
}
