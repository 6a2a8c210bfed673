package kd.bos.dts.consume;

import java.util.Map;

/**
 * Applies one sync message ({"optype", "destination", "datasyncvalue"}) at its destination.
 */
public interface Consumer {
    void consum(Map<String, Object> message);
}
