/*
 * Outcomes a handshake can report: normal, busy, over limit, or refused.
 */
package com.alibaba.dubbo.handshake;

public enum HandShakeStatus {
    /**
     * 正常
     */
    NORMAL,
    /**
     * 繁忙
     */
    BUSY,
    /**
     * 拒绝，超出限制
     */
    LIMITED,

    /**
     * 连接拒绝
     */
    REFUSE
}
