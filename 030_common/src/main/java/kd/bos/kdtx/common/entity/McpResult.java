/*
 * Result holding an integer error code and a message, built only through the two factory methods
 * and never changed afterwards; the success instance has code 0 and an empty message.
 */
package kd.bos.kdtx.common.entity;

public class McpResult {

    private static final long serialVersionUID = 7349635604618504770L;
    /**
     * 错误码
     */
    private int code;

    /**
     * 错误消息
     */
    private String errMsg;

    private McpResult() {
        this.code = 0;
        this.errMsg = "";
    }

    private McpResult(int code, String errMsg) {
        this.code = code;
        this.errMsg = errMsg;
    }

    /**
     * 得到成功结果
     */
    public static McpResult getSuccessInstance() {
        return new McpResult();
    }

    /**
     * 得到实例
     */
    public static McpResult getInstance(int errCode, String errMsg) {
        return new McpResult(errCode, errMsg);
    }

    @Override
    public String toString() {
        // This is the only way the fields leave the object, as the class has no getters.
        return "McpResult [code=" + code + ", errMsg=" + errMsg + "]";
    }

}
