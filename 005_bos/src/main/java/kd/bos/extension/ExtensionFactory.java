package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named implementations of an extension point. Each classpath resource
 * META-INF/kd-extensions/&lt;interface name&gt; lists them as name=class lines (properties format);
 * all such resources are joined, a later one adding names. An extension is made with its no-arg
 * constructor.
 */
public class ExtensionFactory<T> {
    private static final String PREFIX = "META-INF/kd-extensions/";
    private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Properties names = new Properties();
    private final Map<String, T> singletons = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = (loader == null ? ExtensionFactory.class.getClassLoader() : loader)
                    .getResources(PREFIX + type.getName());
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    names.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't read the extensions of " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) factories.computeIfAbsent(type, ExtensionFactory::new);
    }

    public boolean existsExtension(String name) {
        return names.containsKey(name);
    }

    /**
     * The one shared instance of the named extension, or null when none has the name.
     */
    public T getExtension(String name) {
        return getExtension(name, true);
    }

    /**
     * With singleton false, a new instance each call.
     */
    public T getExtension(String name, boolean singleton) {
        String className = names.getProperty(name);
        if (className == null) {
            return null;
        }
        if (singleton) {
            return singletons.computeIfAbsent(name, n -> create(className.trim()));
        }
        return create(className.trim());
    }

    private T create(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> cls = Class.forName(className, true, loader == null ? ExtensionFactory.class.getClassLoader() : loader);
            return type.cast(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create extension " + className + " of " + type.getName(), e);
        }
    }
}
