// Stands in for Dubbo 2.6.12's ZookeeperRegistry, which the platform changed so that the registry URL's parameter root (KDRegistryConfig) names the root path and toUrlPath is public (ConnectSurelyLossCallBackImpl); written from those callers, the members Dubbo's registry factory and FailbackRegistry use, and Dubbo's node layout (root/interface/category/encoded URL).
package com.alibaba.dubbo.registry.zookeeper;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.UrlUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.support.FailbackRegistry;
import com.alibaba.dubbo.remoting.zookeeper.ChildListener;
import com.alibaba.dubbo.remoting.zookeeper.StateListener;
import com.alibaba.dubbo.remoting.zookeeper.ZookeeperClient;
import com.alibaba.dubbo.remoting.zookeeper.ZookeeperTransporter;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry in ZooKeeper: each registered URL is a node root/interface/category/encoded-URL
 * (ephemeral unless the URL says dynamic=false); subscribers follow the category nodes' children.
 * The root is the registry URL's root parameter, else "/" + its group (default dubbo).
 */
public class ZookeeperRegistry extends FailbackRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ZookeeperRegistry.class);

    private final String root;
    private final ZookeeperClient zkClient;
    private final Set<String> anyServices = ConcurrentHashMap.newKeySet();
    private final Map<URL, Map<NotifyListener, ChildListener>> zkListeners = new ConcurrentHashMap<>();

    public ZookeeperRegistry(URL url, ZookeeperTransporter zookeeperTransporter) {
        super(url);
        if (url.isAnyHost()) {
            throw new IllegalStateException("registry address == null");
        }
        String path = url.getParameter("root", url.getParameter(Constants.GROUP_KEY, "dubbo"));
        this.root = path.startsWith("/") ? path : "/" + path;
        zkClient = zookeeperTransporter.connect(url);
        zkClient.addStateListener(state -> {
            if (state == StateListener.RECONNECTED) {
                try {
                    recover();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public boolean isAvailable() {
        return zkClient.isConnected();
    }

    @Override
    public void destroy() {
        super.destroy();
        try {
            zkClient.close();
        } catch (Exception e) {
            logger.warn("Failed to close zookeeper client " + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    @Override
    protected void doRegister(URL url) {
        try {
            zkClient.create(toUrlPath(url), url.getParameter(Constants.DYNAMIC_KEY, true));
        } catch (Throwable e) {
            throw new RpcException("Failed to register " + url + " to zookeeper " + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    @Override
    protected void doUnregister(URL url) {
        try {
            zkClient.delete(toUrlPath(url));
        } catch (Throwable e) {
            throw new RpcException("Failed to unregister " + url + " to zookeeper " + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    @Override
    protected void doSubscribe(final URL url, final NotifyListener listener) {
        try {
            Map<NotifyListener, ChildListener> listeners = zkListeners.computeIfAbsent(url, k -> new ConcurrentHashMap<>());
            if (Constants.ANY_VALUE.equals(url.getServiceInterface())) {
                // every service: subscribe to each interface under the root, now and as they come
                ChildListener zkListener = listeners.computeIfAbsent(listener, k -> (parentPath, children) -> {
                    for (String child : children) {
                        subscribeService(url, listener, URL.decode(child));
                    }
                });
                zkClient.create(root, false);
                List<String> services = zkClient.addChildListener(root, zkListener);
                if (services != null) {
                    for (String service : services) {
                        subscribeService(url, listener, URL.decode(service));
                    }
                }
            } else {
                ChildListener zkListener = listeners.computeIfAbsent(listener,
                        k -> (parentPath, children) -> ZookeeperRegistry.this.notify(url, k, toUrlsWithEmpty(url, parentPath, children)));
                List<URL> urls = new ArrayList<>();
                for (String path : toCategoriesPath(url)) {
                    zkClient.create(path, false);
                    List<String> children = zkClient.addChildListener(path, zkListener);
                    if (children != null) {
                        urls.addAll(toUrlsWithEmpty(url, path, children));
                    }
                }
                notify(url, listener, urls);
            }
        } catch (Throwable e) {
            throw new RpcException("Failed to subscribe " + url + " to zookeeper " + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    private void subscribeService(URL url, NotifyListener listener, String service) {
        // Each decoded service name is subscribed once, over both the first listing and later
        // child events; stock Dubbo subscribes every name of the first listing even when it was
        // seen before.
        if (anyServices.add(service)) {
            subscribe(url.setPath(service).addParameters(Constants.INTERFACE_KEY, service, Constants.CHECK_KEY, "false"), listener);
        }
    }

    @Override
    protected void doUnsubscribe(URL url, NotifyListener listener) {
        Map<NotifyListener, ChildListener> listeners = zkListeners.get(url);
        ChildListener zkListener = listeners == null ? null : listeners.get(listener);
        if (zkListener == null) {
            return;
        }
        if (Constants.ANY_VALUE.equals(url.getServiceInterface())) {
            zkClient.removeChildListener(root, zkListener);
        } else {
            for (String path : toCategoriesPath(url)) {
                zkClient.removeChildListener(path, zkListener);
            }
        }
    }

    @Override
    public List<URL> lookup(URL url) {
        if (url == null) {
            throw new IllegalArgumentException("lookup url == null");
        }
        try {
            List<String> providers = new ArrayList<>();
            for (String path : toCategoriesPath(url)) {
                List<String> children = zkClient.getChildren(path);
                if (children != null) {
                    providers.addAll(children);
                }
            }
            return toUrlsWithoutEmpty(url, providers);
        } catch (Throwable e) {
            throw new RpcException("Failed to lookup " + url + " from zookeeper " + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    private String toServicePath(URL url) {
        String name = url.getServiceInterface();
        if (Constants.ANY_VALUE.equals(name)) {
            return root;
        }
        return ("/".equals(root) ? root : root + "/") + URL.encode(name);
    }

    private String[] toCategoriesPath(URL url) {
        String[] categories;
        if (Constants.ANY_VALUE.equals(url.getParameter(Constants.CATEGORY_KEY))) {
            categories = new String[]{Constants.PROVIDERS_CATEGORY, Constants.CONSUMERS_CATEGORY,
                    Constants.ROUTERS_CATEGORY, Constants.CONFIGURATORS_CATEGORY};
        } else {
            categories = url.getParameter(Constants.CATEGORY_KEY, new String[]{Constants.DEFAULT_CATEGORY});
        }
        String servicePath = toServicePath(url);
        String[] paths = new String[categories.length];
        for (int i = 0; i < categories.length; i++) {
            paths[i] = servicePath + "/" + categories[i];
        }
        return paths;
    }

    /** The node path of a registered URL. */
    public String toUrlPath(URL url) {
        String category = url.getParameter(Constants.CATEGORY_KEY, Constants.DEFAULT_CATEGORY);
        return toServicePath(url) + "/" + category + "/" + URL.encode(url.toFullString());
    }

    private List<URL> toUrlsWithoutEmpty(URL consumer, List<String> providers) {
        List<URL> urls = new ArrayList<>();
        if (providers != null) {
            for (String provider : providers) {
                String decoded = URL.decode(provider);
                if (decoded.contains("://")) {
                    URL url = URL.valueOf(decoded);
                    if (UrlUtils.isMatch(consumer, url)) {
                        urls.add(url);
                    }
                }
            }
        }
        return urls;
    }

    /** The matching URLs; none gives one empty:// URL of the path's category, which clears the subscriber's list. */
    private List<URL> toUrlsWithEmpty(URL consumer, String path, List<String> providers) {
        List<URL> urls = toUrlsWithoutEmpty(consumer, providers);
        if (urls.isEmpty()) {
            String category = path.substring(path.lastIndexOf('/') + 1);
            urls.add(consumer.setProtocol(Constants.EMPTY_PROTOCOL).addParameter(Constants.CATEGORY_KEY, category));
        }
        return urls;
    }
}
