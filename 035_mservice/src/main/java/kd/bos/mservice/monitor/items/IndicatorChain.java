/*
 * Keeps a static, name-keyed registry of indicators and answers node-wide health questions over
 * it. Loading runs in the static block and again whenever the disabled-indicator configuration
 * changes. Each load rebuilds the disabled set from system properties and registers the indicators
 * found by ServiceLoader, replacing same-named entries. touch(), getWorstHealth() and
 * canResponse() each walk the registry and skip names in the disabled set.
 */
package kd.bos.mservice.monitor.items;

import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;

public class IndicatorChain {
    private static Map<String, Indicator> indicators = new ConcurrentHashMap<>(2);
    private static final String SERVICE_HEALTH_DISABLED_INDICATOR = "service.health.disabled.indicators";
    private static final String SERVICE_HEALTH_INDICATORS = "service.health.indicators";
    private static Set<String> disableIndicator = new HashSet<>(2);

    static {
        initIndicator();
        ConfigurationUtil.observeChange(SERVICE_HEALTH_DISABLED_INDICATOR, new ConfigurationChangeListener() {
            /**
             * 当配置 service.health.disabled.indicators 改变时，调用该方法。
             */
            @Override
            public void onChange(Object key, Object newValue) {
                initIndicator();
            }
        });
    }

    private static void initIndicator() {
        try {
            String s = System.getProperty(SERVICE_HEALTH_DISABLED_INDICATOR, "");
            if (s != null) {
                Set<String> _disableIndicator = new HashSet<>(2);
                String split = ",|;";
                // Names may be separated by commas or semicolons; the default empty property
                // yields a set holding just an empty string.
                for (String indicator : s.split(split)) {
                    _disableIndicator.add(indicator);
                }
                // The set is built aside and then swapped in with one assignment, so the set being
                // read is never cleared and refilled in place.
                disableIndicator = _disableIndicator;
            }
            // 使用 SPI 机制，通过读取 META-INF/services 目录下的类来自动加载类。
            ServiceLoader<Indicator> loader = ServiceLoader.load(Indicator.class);
            for (Indicator indicator : loader) {
                registeIndicator(indicator.getName(), indicator); // 注册指标
            }
        } catch (Exception e) {
            ExceptionUtils.parseException(e);
        }
    }

    /**
     * 注册指标
     * 1) key：指标名称；
     * 2) value：指标；
     */
    public static void registeIndicator(String name, Indicator indicator) {
        // 存储指标名+指标到indicators
        indicators.put(name, indicator);
        // 存储指标名到service.health.indicators
        String names = System.getProperty(SERVICE_HEALTH_INDICATORS, "");
        // Every stored name is followed by a comma, so the prefixed comma gives an exact match.
        // For example, with "cpu,fullgc," the test for fullgc looks for ",fullgc," in
        // ",cpu,fullgc,".
        if (!("," + names).contains("," + name + ",")) {
            System.setProperty(SERVICE_HEALTH_INDICATORS, name + "," + names);
        }
    }

    public static void unRegisteIndicator(String name) {
        // Removes the indicator from the map only; its name stays in service.health.indicators.
        indicators.remove(name);
    }

    // 更新
    public static void touch() {
        Set<Map.Entry<String, Indicator>> set = indicators.entrySet();
        for (Map.Entry<String, Indicator> entry : set) {
            try {
                String k = entry.getKey();
                if (disableIndicator.contains(k)) {
                    continue;
                }
                // 从indicators中取出指标对象，然后更新其状态。
                entry.getValue().touch();
            } catch (Exception e) {
                // Failures are caught per indicator, so one failing indicator does not stop the
                // others from updating.
                ExceptionUtils.parseException(e);
            }
        }
    }

    // 获取最差的指标的名称及健康等级
    public static WorstIndicatorInfo getWorstHealth() {
        String name = "all";
        int level = HealthLevel.INITIAL.getLevel();
        Set<Map.Entry<String, Indicator>> set = indicators.entrySet();
        for (Map.Entry<String, Indicator> entry : set) {
            String k = entry.getKey();
            if (disableIndicator.contains(k)) {
                continue;
            }
            Indicator v = entry.getValue();
            int vlevel = v.getHealthLevel().getLevel();
            // The comparison is strict, so on a tie the first entry met wins, and the map's
            // iteration order is unspecified. If no level rises above INITIAL, the name stays
            // "all".
            if (vlevel > level) {
                name = k;
                level = vlevel;
            }
        }
        WorstIndicatorInfo info = new WorstIndicatorInfo();
        info.setName(name);
        info.setLevel(level);
        return info;
    }

    /**
     * 所有的指标都未超过阈值时才能返回true
     */
    public static boolean canResponse() {
        Set<Map.Entry<String, Indicator>> set = indicators.entrySet();
        for (Map.Entry<String, Indicator> entry : set) {
            if (disableIndicator.contains(entry.getKey())) {
                continue;
            }
            // Returns on the first indicator that refuses; exceptions thrown by an indicator's
            // check are not caught here.
            if (!entry.getValue().canResponse()) {
                return false;
            }
        }
        return true;
    }
}
