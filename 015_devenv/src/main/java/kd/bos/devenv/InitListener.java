package kd.bos.devenv;

/**
 * 初始监听器
 */
public interface InitListener {
    
    /**
     * 启动完成事件
     */
    void started();
    
}
