package kd.bos.mservice.appsplit.loadbalance;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Picks one of the candidate apps at random.
 */
public class AppRandomLoadBalance {
    public String select(List<String> appNames, AppLoadBalanceParam param) {
        return appNames.get(ThreadLocalRandom.current().nextInt(appNames.size()));
    }
}
