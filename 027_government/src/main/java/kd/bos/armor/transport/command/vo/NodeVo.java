package kd.bos.armor.transport.command.vo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * The flow statistics of one resource on a node, as reported to the armor link index.
 */
public class NodeVo extends GovernPoJo {
    private final Map<String, Object> data;

    public NodeVo(Map<String, Object> data) {
        this.data = new HashMap<>(data);
    }

    @Override
    public Map<String, Object> data2map() {
        return new HashMap<>(data);
    }
}
