/*
 * Its only constructor takes no arguments and always fixes the DB_ROUTE_EMPTY error constant.
 */
package kd.bos.kdtx.common.exception;

/**
 * 事务场景未配置数据库路由（froutekey），无法读取本地事务日志
 */
public class NoDbRouteException extends KdtxException {

    public NoDbRouteException() {
        super(DtxErrorCodeConstants.DB_ROUTE_EMPTY);
    }
}
