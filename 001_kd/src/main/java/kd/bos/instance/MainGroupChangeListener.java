package kd.bos.instance;

/**
 * Told when this node's app group for an app becomes the main (production) group or stops being
 * it. See AppGroup.registGroupListener.
 */
public interface MainGroupChangeListener {

    void productionToEliminateNode(String appId, String appGroup);

    void grayToProductionNode(String appId, String appGroup);
}
