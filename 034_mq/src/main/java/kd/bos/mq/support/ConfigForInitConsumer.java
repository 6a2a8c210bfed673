package kd.bos.mq.support;

/**
 * Whether and when this node makes its queue consumers: mq.consumer.register (default true),
 * mq.consumer.waitinit (true holds them back until it turns false) and mq.consumer.disable.regions
 * (regions, comma separated, that get none).
 */
public class ConfigForInitConsumer {
    private ConfigForInitConsumer() {
    }

    public static boolean isNotInitConsumer() {
        return !Boolean.parseBoolean(System.getProperty("mq.consumer.register", "true"));
    }

    public static boolean needWaitingInitConsumer() {
        return Boolean.getBoolean("mq.consumer.waitinit");
    }

    /**
     * True once consumers are made: registered and not held back.
     */
    public static boolean isConsumerEnable() {
        return !isNotInitConsumer() && !needWaitingInitConsumer();
    }

    public static boolean isConsumerRegionEnable(String region) {
        String regions = System.getProperty("mq.consumer.disable.regions");
        if (regions == null) {
            return true;
        }
        for (String r : regions.split(",")) {
            if (r.trim().equals(region)) {
                return false;
            }
        }
        return true;
    }
}
