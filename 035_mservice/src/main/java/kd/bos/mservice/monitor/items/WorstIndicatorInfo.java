/*
 * Carries an indicator name and a level number, and is Serializable with a fixed serialVersionUID.
 * toString turns the number back into the name of the matching HealthLevel constant when there is
 * one.
 */
package kd.bos.mservice.monitor.items;

import java.io.Serializable;

import kd.bos.mservice.monitor.HealthLevel;

/**
 * The indicator in the worst health and its level (a HealthLevel's number).
 */
public class WorstIndicatorInfo implements Serializable {
    private static final long serialVersionUID = -6152744716590233862L;

    private String name;
    private int level;

    /**
     * "all" at INITIAL: nothing measured yet.
     */
    public static WorstIndicatorInfo getInitial() {
        WorstIndicatorInfo info = new WorstIndicatorInfo();
        info.setName("all");
        info.setLevel(HealthLevel.INITIAL.getLevel());
        return info;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * As "name:LEVEL", e.g. "fullgc:OVERLOAD".
     */
    @Override
    public String toString() {
        // Scans every HealthLevel for one with this number. When none matches, it falls through to
        // the raw number, so level 9 with no such constant prints "fullgc:9".
        for (HealthLevel h : HealthLevel.values()) {
            if (h.getLevel() == level) {
                return name + ":" + h;
            }
        }
        return name + ":" + level;
    }
}
