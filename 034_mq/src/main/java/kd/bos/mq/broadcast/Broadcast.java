package kd.bos.mq.broadcast;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.support.QueueManager;

/**
 * Sends a message to every node of the cluster (or of an app) and receives theirs; the one in use
 * is the extension named by the MQ type of the region broadcast.
 */
public abstract class Broadcast {
    private static volatile Broadcast broadcast;

    public static Broadcast _$getBroadcast() {
        if (broadcast == null) {
            synchronized (Broadcast.class) {
                if (broadcast == null) {
                    broadcast = ExtensionFactory.getExtensionFacotry(Broadcast.class)
                            .getExtension(QueueManager.getMQType("broadcast"));
                }
            }
        }
        return broadcast;
    }

    public abstract void registerBroadcastConsumer();

    public abstract void broadcastMessage(byte[] message);

    public abstract void broadcastMessage(String appId, byte[] message);
}
