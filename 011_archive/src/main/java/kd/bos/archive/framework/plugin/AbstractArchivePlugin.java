/*
 * Base class whose subclasses supply a query filter once; the constructor computes it and the
 * getter returns that same filter.
 */
package kd.bos.archive.framework.plugin;

import kd.bos.orm.query.QFilter;

@Deprecated
public abstract class AbstractArchivePlugin {

    private QFilter qFilter ;

    /**
     * 实例化
     */
    public AbstractArchivePlugin() {
        // initQFilter runs during super-construction, before any subclass field initializers, so
        // an override must not depend on subclass instance fields.
        qFilter = initQFilter();
    }

    /**
     * 获取过滤条件
     * @return 过滤条件
     */
    public final QFilter getQFilter() {
        // Returns the same filter object each time; initQFilter is not called again.
        return qFilter;
    };

    /**
     * 初始化方法由子类实例
     * @return 过滤条件
     */
    public abstract QFilter initQFilter();
}
