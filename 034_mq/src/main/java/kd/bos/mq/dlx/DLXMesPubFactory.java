package kd.bos.mq.dlx;

/**
 * Gives the publisher that moves messages to the dead-letter server.
 */
public class DLXMesPubFactory {
    private static final DLXMessagePublisher publisher = new DLXMessagePublisher();

    private DLXMesPubFactory() {
    }

    public static DLXMessagePublisher getDLXMessagePublisher() {
        return publisher;
    }
}
