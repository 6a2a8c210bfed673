/*
 * Defines a primary-key temporary table whose life runs from creation through insert and clear to
 * release, with a timeout clock that callers can query. The static factories turn the caller's
 * route into a real archive route and then build the table.
 */
package kd.bos.db.temptable.pk;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.temptable.pk.table.PKTempTableFactory;

/**
 * 主键临时表
 * 1. 提供批量插入主键
 * 2. 提供超时计时
 * 3. 提供确定的创建、使用、回收生命周期
 */
public interface PKTempTable extends AutoCloseable {

    /**
     * 获取表名
     */
    String getTable();

    /**
     * 插入主键信息
     * <p>
     * 各数据库使用各自的批量插入方式：
     * mysql借助ByteArrayInputStream转换输入流push给数据库，oracle使用append，sqlserver使用bulk
     */
    void insert(Collection<? extends Object> keys);
    
    /**
     * 清空表
     */
    void clear();

    /**
     * 销毁表
     */
    void release();

    /**
     * Lets try-with-resources destroy the table at block exit, so release runs even when the body
     * throws.
     */
    @Override
    default void close() {
        release();
    }

    /**
     * 超时
     * 单位 毫秒
     */
    long getTimeout();

    /**
     * 获取剩余时间
     */
    long getTimeoutRemaining();
    
    void setTimeout(long timeout);

    /**
     * 是否超时
     */
    boolean isTimeout();

    /**
     * 已经销毁
     */
    boolean isReleased();
    
    /**
     * 添加表销毁监听器
     */
    void addReleaseListener(PKTempTableReleaseListener releaseListener);


    /**
     * Maps the route key through the archive route map, takes the real archive key of the
     * resulting logic route, and builds the table on that route. The other two factories follow
     * the same path and differ only in the kind of key column.
     */
    static PKTempTable createPKLong(DBRoute route) {
        return PKTempTableFactory.createPKLong(DBRoute.of(LogicArchiveRoute.of(ArchiveRoute.getMapRoute(route.getRouteKey())).getRealArchiveKey()));
    }

    static PKTempTable createPKString(DBRoute route) {
        return PKTempTableFactory.createPKString(DBRoute.of(LogicArchiveRoute.of(ArchiveRoute.getMapRoute(route.getRouteKey())).getRealArchiveKey()));
    }

    static PKTempTable createPKBigString(DBRoute route) {
        return PKTempTableFactory.createPKBigString(DBRoute.of(LogicArchiveRoute.of(ArchiveRoute.getMapRoute(route.getRouteKey())).getRealArchiveKey()));
    }
}
