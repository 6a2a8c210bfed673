/*
 * Holds the project name that ActionType and TriggerType pass to BosRes.
 */
package kd.bos.kdtx.common.constant;

/**
 * 多语言资源项目名
 */
public class Text {
    public static final String PROJECT_NAME = "bos_kdtx_common";
}
