/*
 * Runs transaction actions on a shared pool named kdtx-action-pool, sized by the core and max
 * thread counts from TransCoordinatorConfig. Each task takes the caller's TcContext at submission
 * and is wrapped in an ActionRunnable, which sets that context on the worker thread.
 */
package kd.bos.kdtx.server.async;

import java.util.concurrent.ExecutorService;

import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.threads.ThreadPools;

public class ActionAsyncServiceImpl  {

    public static final String ACTION_THREAD_POOL_NAME = "kdtx-action-pool";

    private static ExecutorService executorService =
            ThreadPools.newCachedExecutorService(ACTION_THREAD_POOL_NAME, TransCoordinatorConfig.getThreadCoreNum(), TransCoordinatorConfig.getThreadMaxNum());


    public interface AsyncHandler {
        void handle() throws Exception;
    }


    public static void asyncExecute(AsyncHandler asyncHandler) {
        executorService.execute(new ActionRunnable(TcContext.get()) {
            @Override
            protected void execute() {
                try {
                    asyncHandler.handle();
                }catch (Exception e){
                    // Exceptions are only logged with the action type's name, so the thread that
                    // submitted the task never sees a failure.
                    ExceptionLogger.info(ActionAsyncServiceImpl.class, "start async execute {} fail {}", TcContext.get().getActionType().getName(), e.getMessage());
                }
            }
        });
    }

}
