/*
 * Builds KServlet handlers from classpath text resources. readEntries gathers the pairs from every
 * resource of a name, and newInstance creates each listed class through its no-argument
 * constructor. getKServlets joins the two in file and line order, pairing each pattern with a new
 * servlet; KFilterConfig uses the same two helpers for filters. A failure to read or create
 * anything stops the whole list with an IllegalStateException.
 */
package kd.bos.service.web.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The KServlets of the web app: the lines "urlPattern=class" of every classpath resource
 * META-INF/kd-web/kservlets ('#' starts a comment), in the order listed; the first match serves.
 */
public class KServletConfig {
    public static final String RESOURCE = "META-INF/kd-web/kservlets";

    private KServletConfig() {
    }

    /**
     * Each call reads the resources again and creates new servlet instances. A listed class that
     * is not a KServlet fails the cast with a ClassCastException.
     */
    public static List<KServletHandler> getKServlets() {
        List<KServletHandler> servlets = new ArrayList<>();
        for (String[] entry : readEntries(RESOURCE)) {
            servlets.add(new KServletHandler(entry[0], (KServlet) newInstance(entry[1])));
        }
        return servlets;
    }

    /**
     * The "key=value" lines of every classpath resource of the name, as {key, value}.
     */
    public static List<String[]> readEntries(String resource) {
        List<String[]> entries = new ArrayList<>();
        try {
            // getResources returns every match on the classpath, so several jars can each add
            // lines, in the order the class loader gives.
            Enumeration<URL> urls = KServletConfig.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int comment = line.indexOf('#');
                        line = (comment < 0 ? line : line.substring(0, comment)).trim();
                        int eq = line.indexOf('=');
                        // eq > 0 skips blank lines, lines with no '=', and lines that start with
                        // '='. The split is at the first '=', so "a=b=c" gives {"a", "b=c"}, and
                        // "a=" is kept with an empty value.
                        if (eq > 0) {
                            entries.add(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + resource, e);
        }
        return entries;
    }

    public static Object newInstance(String className) {
        try {
            // A missing class, a class with no accessible no-argument constructor, or a
            // constructor that throws all surface as a ReflectiveOperationException, which is
            // rethrown naming the class.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't create " + className, e);
        }
    }
}
