/*
 * Serializable handshake reply holding a status, an echoed check code and the responder's
 * processing capacity.
 */
package com.alibaba.dubbo.handshake;

import java.io.Serializable;

public class HandShakeResponse implements Serializable {
    private static final long serialVersionUID = -8495463149887772686L;

    private HandShakeStatus status;
    private long checkCode;
    private Limit limit;

    public HandShakeResponse(HandShakeStatus status, long checkCode) {
        this.status = status;
        this.checkCode = checkCode;
        // Limit.get() currently yields the shared UnLimit instance; setLimit can replace it
        // afterwards.
        this.limit = Limit.get();
    }

    public HandShakeStatus getStatus() {
        return status;
    }

    public long getCheckCode() {
        return checkCode;
    }

    public Limit getLimit() {
        return limit;
    }

    public void setLimit(Limit limit) {
        this.limit = limit;
    }
}
