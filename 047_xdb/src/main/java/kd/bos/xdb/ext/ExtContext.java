/*
 * Keeps per-thread execution state in a ThreadLocal: the database route, connection holder,
 * database type, the statements to close, and an optional parallel context. setupThread binds this
 * instance to the current thread and returns a closer that closes the executor cache and puts back
 * the context it replaced; ExtXDB wraps each call in this pair. When a parallel context or a
 * primary-key temp-table hint exists, the constructor builds a wrapping ParallelExecuteContext.
 * Its setup and clear bind and unbind this context and a copy of the hint on worker threads. The
 * static helpers read the current thread's context and return defaults when none is bound.
 */
package kd.bos.xdb.ext;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

/**
 * 扩展执行器上下文，通过ThreadLocal在当前线程内共享。
 * 包含：
 * - 连接管理器（包含数据库路由等信息）
 * - 父上下文，线程恢复时还原
 * - Statement列表，用于统一关闭
 * - 并行执行上下文
 */
public class ExtContext {
    
    /**
     * Each thread sees at most one current context; contexts bound by setupThread stack, as each
     * closer restores the context its setup replaced.
     */
    private static final ThreadLocal<ExtContext> threadContext = ThreadLocals.create();
       
    // 初始化扩展组件依赖的类
    static {
    	ExtInit.init();
    }
    
    public static ExtContext get() {
        return threadContext.get();
    }
    
    /**
     * Returns null when no context is bound, or when the bound context was built with neither a
     * parallel context nor a hint.
     */
    public static ParallelExecuteContext getParallelExecuteContext() {
        ExtContext context = get();
        return context == null ? null : context.parallelContext;
    }
    
    /**
     * Needs both a bound context and a parallel context. A wrapper built only because of a hint
     * also answers false, because it has no delegate.
     */
    public static boolean useArchiveRoute() {
        ExtContext context = get();
        if (context != null) {
            if (context.parallelContext != null) {
                return context.parallelContext.useArchiveRoute(context.dbRoute);
            }
        }
        return false;
    }
    
    /**
     * With no bound context or no parallel context, the answer defaults to true. The wrapper gives
     * the same default when it has no delegate.
     */
    public static boolean writtenInTX(String querySQL) {
        ExtContext context = get();
        if (context != null) {
            if (context.parallelContext != null) {
                return context.parallelContext.writtenInTX(context.dbRoute, querySQL);
            }
            
        }
        return true;        
    }
    
    private final String dbRoute;
    
    private final ParallelConnectionHolder connectionHolder;
    
    private final DBType dbType;
    /**
     * A copy-on-write list, because setup binds this same instance on every worker thread, so
     * several threads may add statements while closeStatements copies the list.
     */
    private List<Statement> statements = new CopyOnWriteArrayList<>();
    private ParallelExecuteContext parallelContext;
   
    private ExtContext parent;
    
    public ExtContext(String dbRoute, ParallelConnectionHolder connectionHolder, ParallelExecuteContext parallelExecuteContext) {
        this.dbRoute = dbRoute;
        this.connectionHolder = connectionHolder;
        this.dbType = connectionHolder.getDBType();
        // The hint is read on the constructing thread and captured here. Worker threads then get
        // their own hint with the same threshold in setup.
        final PKTempTableHint hint = PKTempTableHint.get();
        if(parallelExecuteContext != null || hint != null) {
            // One wrapper instance is shared by all worker threads, so per-thread state lives in
            // the ThreadLocal fields below.
            this.parallelContext = new ParallelExecuteContext() {
                
                private final ThreadLocal<ExtContextThreadCloser> closer = new ThreadLocal<>();
                
                private final ThreadLocal<PKTempTableHint> newHint = new ThreadLocal<>();
                
                @Override
                public void init() {
                    if(parallelExecuteContext != null) {
                        parallelExecuteContext.init();
                    }
                }
                
                @Override
                public void setup() {
                    if(parallelExecuteContext != null) {
                        parallelExecuteContext.setup();
                    }
                    // Order: delegate setup first, then bind this context, then open the thread's
                    // own hint. clear undoes them in reverse.
                    this.closer.set(ExtContext.this.setupThread());
                    if(hint != null) {
                        this.newHint.set(PKTempTableHint.threshold(hint.getThreshold()));
                    }
                }

                @Override
                public void clear() {
                    // clear must run on a thread where setup ran earlier; otherwise closer.get()
                    // returns null. The hint is closed before the closer restores the previous
                    // context and closes the executor cache.
                    final PKTempTableHint threadHint = newHint.get();
                    if(threadHint != null) {
                        newHint.remove();
                        threadHint.close();
                    }
                    this.closer.get().close();
                    this.closer.remove();
                    if(parallelExecuteContext != null) {
                        parallelExecuteContext.clear();
                    }
                }

                @Override
                public boolean useArchiveRoute(String dbRoute) {
                    if(parallelExecuteContext == null) {
                        return false;
                    }else {
                        return parallelExecuteContext.useArchiveRoute(dbRoute);
                    }    
                }
                
                @Override
                public boolean writtenInTX(String dbRoute, String querySQL) {
                    if(parallelExecuteContext == null) {
                        return true;
                    }else {
                        return parallelExecuteContext.writtenInTX(dbRoute, querySQL);
                    }
                }
            };
            // init runs once, on the constructing thread, and only when a wrapper was built.
            this.parallelContext.init();
        }
    }
    
    /**
     * Narrows close to throw no checked exception, so try-with-resources blocks need no catch.
     */
    interface ExtContextThreadCloser extends AutoCloseable{
        
        @Override
        void close();
        
    }
    
    /**
     * Closers must be closed in reverse order on the binding thread. For example, with A bound,
     * B.setupThread binds B, and closing B's closer restores A. Each call also creates a new
     * executor cache from the current CacheContext, and the closer closes that cache.
     */
    ExtContextThreadCloser setupThread() {
        final ExtContext previous = threadContext.get();
        this.parent = previous;
        threadContext.set(this);
        final Cache executorCache = CacheContext.get().createExecutorCache();
        return new ExtContextThreadCloser() {

            @Override
            public void close() {
                executorCache.close();
                threadContext.set(previous);
            }
        };
    }
    
    public void closeStatements() {
        if(!this.statements.isEmpty()) {
            // Iterates a snapshot. A failing close is ignored so the remaining statements still
            // get closed, and the closed statements are removed from the list afterwards.
            final List<Statement> snapshot = new ArrayList<>(this.statements);
            for(Statement stmt : snapshot) {
                try {
                    stmt.close();
                }catch(SQLException ex) {
                    //ignore
                }
            }
            // removeAll with the snapshot keeps any statement added while the loop ran, so the
            // next call closes it.
            this.statements.removeAll(snapshot);
        }
    }
    
    void addStatement(Statement statement) {
        this.statements.add(statement);
    }
    
    
    public String getDBRoute() {
        return this.dbRoute;
    }
    
    
    DBType getDBType() {
        return this.dbType;
    }
    
    ParallelConnectionHolder getConnectionHolder() {
        return this.connectionHolder;        
    }
    
}
