/*
 * Base for the development launchers. It installs the security manager once when the class loads
 * and keeps the listeners that a subclass's start method notifies. It offers two ways to notify
 * them: fireStarted calls them at once on the current thread, while fireStartedWaitForWeb starts a
 * thread that probes a local port once a second and calls fireStarted after the first successful
 * connect.
 */
package kd.bos.devenv;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import kd.bos.security.KDSecurityManager;
import kd.bos.util.DisCardUtil;
import kd.bos.util.WebPortUtil;

/**
 * 初始化父类
 */
public abstract class AbstractInit {
    /**
     * Listeners are called in registration order, and adding the same one twice calls it twice.
     */
    private List<InitListener> listeners = new ArrayList<>();

    static {
        // Runs once, on first use of any subclass and before any constructor sets properties.
        KDSecurityManager.initialize();
    }
    
    /**
     * 开始执行操作
     */
    public abstract void start();
    
    /**
     * 添加初始化监听器
     * @param l
     */
    public void addInitListener(InitListener l) {
        listeners.add(l);
    }
    
    /**
     * 触发监听器事件
     */
    protected void fireStarted() {
        if (!listeners.isEmpty()) {
            for (InitListener l : listeners) {
                l.started();
            }
        }
    }
    
    /**
     * 等待web端启动完成后触发监听器事件
     */
    protected void fireStartedWaitForWeb() {
        // The list is checked only here, so if no listener is registered yet, no thread starts and
        // listeners added later are not notified.
        if (!listeners.isEmpty()) {
            new Thread() {
                public void run() {
                    // A non-numeric port makes parseInt throw, which ends this thread with no
                    // notification.
                    int port = Integer.parseInt(WebPortUtil.getWebPort("8080"));
                    if (waitForHostConnectable("localhost", port)) {
                        fireStarted();
                    }
                };
            }.start();
        }
    }
    
    /**
     * 等待直到主机可以连接
     * @param host
     * @param port
     * @return 连接状态
     */
    private boolean waitForHostConnectable(String host, int port) {
        boolean connected = false;
        while (!connected) {
            connected = isHostConnectable(host, port);
            if (!connected) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and returns false, so fireStarted is skipped.
                    return false;
                }
            }
        }
        return connected;
    }
    
    /**
     * 判断主机是否可进行连接
     * @param host
     * @param port
     * @return true-可以连接，false-不可连接
     */
    private boolean isHostConnectable(String host, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port));
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                DisCardUtil.discard();
            }
        }
        return true;
    }

}
