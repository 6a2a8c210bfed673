package kd.bos.dts.check.address;

/**
 * Whether a destination (type and region) answers, its address, and what the last check saw.
 */
public interface DestinationChecker {
    boolean isAvailable();

    String getAddrString();

    String getLastCheckInfo();
}
