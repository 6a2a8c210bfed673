package kd.bos.ha.watch.action;

/**
 * How an action's run ended.
 */
public enum ActionResultEnum {
    Success, Error
}
