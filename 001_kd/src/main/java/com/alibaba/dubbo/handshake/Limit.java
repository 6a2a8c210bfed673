/*
 * Capacity a side can report; the static get() returns the unlimited singleton.
 */
package com.alibaba.dubbo.handshake;

import java.io.Serializable;

public interface Limit extends Serializable {
    /**
     * @return 处理能力,数字越大,处理能力越强
     */
    int ability();

    public static Limit get() {
        return UnLimit.get();
    }
}
