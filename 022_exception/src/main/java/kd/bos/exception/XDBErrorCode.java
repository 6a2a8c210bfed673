/*
 * Defines XDB error codes as public static constants, built by private helpers that prefix "xdb."
 * to each code name. The four-argument helper passes a project, a resource key and a description
 * to ErrorCode.of. The two-argument helper passes only a message to the ErrorCode constructor.
 */
package kd.bos.exception;

public class XDBErrorCode {


    private static final String XDB_ERROR_CODE_PREFIX = "xdb.";


    private static final ErrorCode xdbErr(String errorCode, String message) {
        return new ErrorCode(XDB_ERROR_CODE_PREFIX + errorCode, message);
    }

    private static ErrorCode xdbErr(String errorCode, String project, String key, String desc) {
        return ErrorCode.of(XDB_ERROR_CODE_PREFIX + errorCode, project, key, desc);
    }

    private XDBErrorCode() { }


    /**
     * Has only a %s message and no resource key, so callers supply the entire text.
     */
    public static final ErrorCode xdbSqlRWTimeOut =
            xdbErr("xdbSqlRWTimeOut",  "%s");


    public static final ErrorCode xdbUpdateShardingColumn =
            xdbErr("xdbUpdateShardingColumn", "bos-exception", "XDBErrorCode_0", "不允许更新分片属性。");


    /**
     * Resource keys do not follow declaration order: this constant uses XDBErrorCode_4, and the
     * next uses _1.
     */
    public static final ErrorCode xdbShardingCommon =
            xdbErr("xdbShardingCommon", "bos-exception", "XDBErrorCode_4", "%s。");

    public static final ErrorCode xdbDeleteShardingColumn =
            xdbErr("xdbDeleteShardingColumn", "bos-exception", "XDBErrorCode_1", "不允许删除分片属性。");


    public static final ErrorCode xdbRenameTable =
            xdbErr("xdbRenameTable", "bos-exception", "XDBErrorCode_2", "分片表不允许修改表名。");


    public static final ErrorCode xdbDeleteShardingTable =
            xdbErr("xdbDeleteShardingTable", "bos-exception", "XDBErrorCode_3", "不允许删除分片表，请先删除分片配置。");

}
