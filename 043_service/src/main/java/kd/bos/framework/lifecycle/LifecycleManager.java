/*
 * Reads service class names from every copy of SERVICES_RESOURCE on the class loader, builds each
 * through its declared no-arg constructor, starts it and records it in started; stop walks that
 * record backwards. Both entry points lock the class, and running turns away a second start until
 * stop resets it. A service whose creation or start throws never enters started, so stop does not
 * call stop on it.
 */
package kd.bos.framework.lifecycle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Starts the node's lifecycle services and stops them again. The services are the classes named
 * in the classpath resources kd/bos/framework/lifecycle/lifecycle.services (one class a line, '#'
 * starts a comment), started in the order listed, each once. A service that fails to start is
 * logged and the others go on; stop ends the started ones in reverse order.
 */
public class LifecycleManager {
    public static final String SERVICES_RESOURCE = "kd/bos/framework/lifecycle/lifecycle.services";

    private static final Log log = LogFactory.getLog(LifecycleManager.class);
    /**
     * Services whose start returned normally, in start order.
     */
    private static final List<Service> started = new ArrayList<>();
    private static boolean running;

    private LifecycleManager() {
    }

    public static synchronized void start() {
        if (running) {
            return;
        }
        // Set before the loop: the lock is reentrant, so a service calling start from its own
        // start returns here instead of starting everything again.
        running = true;
        for (String className : serviceClassNames()) {
            long begin = System.currentTimeMillis();
            try {
                // A missing class, a failed static initializer, no usable no-arg constructor, a
                // class that is not a Service, or start throwing all land in the catch below;
                // LinkageError covers the failures to link or initialize.
                Service service = (Service) Class.forName(className).getDeclaredConstructor().newInstance();
                log.info("lifecycle service {} starting", service.getName());
                service.start();
                started.add(service);
                log.info("lifecycle service {} started, cost {}ms", service.getName(),
                        System.currentTimeMillis() - begin);
            } catch (Exception | LinkageError e) {
                log.error("lifecycle service " + className + " failed to start", e);
            }
        }
    }

    public static synchronized void stop() {
        // Reverse order: services started A, B, C are stopped C, B, A.
        for (int i = started.size() - 1; i >= 0; i--) {
            Service service = started.get(i);
            try {
                service.stop();
                log.info("lifecycle service {} stopped", service.getName());
            } catch (Exception e) {
                log.error("lifecycle service " + service.getName() + " failed to stop", e);
            }
        }
        // Emptying the list and resetting running let a later start build it afresh.
        started.clear();
        running = false;
    }

    private static Set<String> serviceClassNames() {
        // LinkedHashSet keeps first-seen order across all resources and drops repeats, so a class
        // listed in two resources starts once.
        Set<String> names = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = LifecycleManager.class.getClassLoader().getResources(SERVICES_RESOURCE);
            while (urls.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Everything from the first '#' on is dropped: "  a.B  # note" gives
                        // "a.B", and a comment-only line becomes empty and is skipped.
                        int comment = line.indexOf('#');
                        String name = (comment < 0 ? line : line.substring(0, comment)).trim();
                        if (!name.isEmpty()) {
                            names.add(name);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException ends the reading of any further resources, but the names already
            // collected are still returned and started.
            log.error("can't read " + SERVICES_RESOURCE, e);
        }
        return names;
    }
}
