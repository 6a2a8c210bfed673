/*
 * Contract each health indicator implements to report its level and name, refresh itself and vote
 * on responding.
 */
package kd.bos.mservice.monitor.items;

import kd.bos.mservice.monitor.HealthLevel;

public interface Indicator {
    HealthLevel getHealthLevel();

    String getName();

    String getDesc();

    void touch();

    boolean canResponse();
}
