package kd.bos.mq.dlx;

/**
 * How dead-lettered messages are kept: DEFAULT records each in t_dlx_message (status 0 when sent
 * to the dead-letter server, 2 once consumed there).
 */
public enum DLXStrategy {
    DEFAULT
}
