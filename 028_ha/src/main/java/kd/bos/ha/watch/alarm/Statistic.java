/*
 * Aggregation kinds (count, average, sum, min, max), each carrying a localized description that
 * BosRes resolves once when the enum initializes and getDesc returns.
 */
package kd.bos.ha.watch.alarm;

import kd.bos.bundle.BosRes;

public enum Statistic {
    Count(BosRes.get("计数", "Statistic_0", "bos-ha", new Object[0])),
    Average(BosRes.get("平均", "Statistic_1", "bos-ha", new Object[0])),
    Sum(BosRes.get("求和", "Statistic_2", "bos-ha", new Object[0])),
    Min(BosRes.get("最小", "Statistic_3", "bos-ha", new Object[0])),
    Max(BosRes.get("最大", "Statistic_4", "bos-ha", new Object[0]));

    private String _desc;
    private Statistic(String desc)
    {
        _desc = desc;
    }

    public String getDesc()
    {
        return _desc;
    }
}
