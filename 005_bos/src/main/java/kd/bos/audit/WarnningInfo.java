package kd.bos.audit;

import java.util.ArrayList;
import java.util.List;

/**
 * What a cost item reports when it goes over its threshold: the summary and the call stacks of
 * the most frequent over-cost calls.
 */
public class WarnningInfo {
    private String msg;
    private final List<String> topStackMsgs = new ArrayList<>();

    public WarnningInfo(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<String> getTopStackMsgs() {
        return topStackMsgs;
    }

    public void addTopStackMsg(String stackMsg) {
        topStackMsgs.add(stackMsg);
    }
}
