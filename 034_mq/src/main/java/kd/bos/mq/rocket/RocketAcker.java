package kd.bos.mq.rocket;

import kd.bos.mq.support.AckedCallBack;
import kd.bos.mq.support.MessageCommonAcker;

/**
 * Records how RocketMQ messages were settled (1 ack, 2 deny, 3 discard); the consumer answers the
 * broker from it. Only the first call counts; an ack runs the acked callback.
 */
public class RocketAcker implements MessageCommonAcker {
    private int ackStatus;
    private AckedCallBack ackedCallBack;

    @Override
    public void ack(String messageId) {
        if (ackStatus != 0) {
            return;
        }
        ackStatus = 1;
        if (ackedCallBack != null) {
            ackedCallBack.call();
        }
    }

    @Override
    public void deny(String messageId) {
        if (ackStatus == 0) {
            ackStatus = 2;
        }
    }

    @Override
    public void discard(String messageId) {
        if (ackStatus == 0) {
            ackStatus = 3;
        }
    }

    public Integer getAckStatus() {
        return ackStatus;
    }

    @Override
    public boolean hasDone() {
        return ackStatus != 0;
    }

    @Override
    public boolean isDenied() {
        return ackStatus == 2;
    }

    @Override
    public void setAckedCallBack(AckedCallBack callback) {
        this.ackedCallBack = callback;
    }
}
