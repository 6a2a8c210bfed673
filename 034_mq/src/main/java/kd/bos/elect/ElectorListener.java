package kd.bos.elect;

/**
 * Told when this node becomes or stops being an election's master.
 */
public interface ElectorListener {
    void notifyMaster();

    void notifyLostMaster();
}
