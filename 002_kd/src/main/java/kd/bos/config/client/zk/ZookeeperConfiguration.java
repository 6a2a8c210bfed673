/*
 * Keeps a live copy of one ZooKeeper node's children in a concurrent map so lookups never go to
 * ZooKeeper. The constructor fills the cache synchronously, copies it into the map, and only then
 * registers the listener. After that, onEvent applies each add, update or removal to the map
 * before telling the listeners. Reads therefore see either the value before a change or the one
 * after it.
 */
package kd.bos.config.client.zk;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.config.client.Configuration;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings stored as the children of one ZooKeeper node: each child's name is a key and its
 * data (UTF-8) the value. The children are read when the object is made and watched after; an
 * added, changed or removed child is told to the listeners (a removed one with the value null).
 */
public class ZookeeperConfiguration implements Configuration {
    private static final Logger logger = LoggerFactory.getLogger(ZookeeperConfiguration.class);

    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final PathChildrenCache cache;

    public ZookeeperConfiguration(String configUrl, String path) {
        CuratorFramework client = ZKFactory.getZKClient(configUrl);
        // The flag true makes the cache keep each child's data, which value() reads.
        cache = new PathChildrenCache(client, path, true);
        try {
            // BUILD_INITIAL_CACHE blocks until the children are loaded, so getCurrentData below is
            // already filled; failure aborts construction.
            cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        } catch (Exception e) {
            throw new IllegalStateException("Can't read configuration " + path + " from " + configUrl, e);
        }
        for (ChildData data : cache.getCurrentData()) {
            properties.put(key(data), value(data));
        }
        cache.getListenable().addListener((c, event) -> onEvent(event));
    }

    private void onEvent(PathChildrenCacheEvent event) {
        ChildData data = event.getData();
        // Events such as connection changes carry no child data and change nothing.
        if (data == null) {
            return;
        }
        String key = key(data);
        String value;
        switch (event.getType()) {
            case CHILD_ADDED:
            case CHILD_UPDATED:
                value = value(data);
                properties.put(key, value);
                break;
            case CHILD_REMOVED:
                value = null;
                properties.remove(key);
                break;
            // Any other event type leaves the map alone and tells no listener.
            default:
                return;
        }
        for (ConfigurationChangeListener listener : listeners) {
            // One failing listener is only logged, so the listeners after it still hear the
            // change.
            try {
                listener.onChange(key, value);
            } catch (Exception e) {
                logger.error("configuration listener failed on " + key, e);
            }
        }
    }

    private static String key(ChildData data) {
        String path = data.getPath();
        // The key is the last path segment, e.g. "/x/prop/timeout" gives "timeout".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String value(ChildData data) {
        // A child without data reads as "", so a present key never returns null.
        return data.getData() == null ? "" : new String(data.getData(), StandardCharsets.UTF_8);
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    /**
     * A copy of the settings as they are now.
     */
    public Map<String, String> toMap() {
        return new HashMap<>(properties);
    }

    @Override
    public Iterator<String> keys() {
        // The iterator is weakly consistent: it does not fail while the watcher changes the map.
        return properties.keySet().iterator();
    }

    @Override
    public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
        listeners.add(listener);
    }
}
