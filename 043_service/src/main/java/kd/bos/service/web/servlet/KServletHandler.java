package kd.bos.service.web.servlet;

/**
 * A KServlet with the URL pattern it serves. Patterns are those of web.xml: "/a/b" exactly,
 * "/a/*" the path and all below it ("/*" every path), "*.ext" every path with that extension.
 */
public class KServletHandler {
    private final String pattern;
    private final KServlet servlet;

    public KServletHandler(String pattern, KServlet servlet) {
        this.pattern = pattern;
        this.servlet = servlet;
    }

    public boolean isMatch(String uri) {
        return matches(pattern, uri);
    }

    public KServlet getServlet() {
        return servlet;
    }

    public static boolean matches(String pattern, String uri) {
        if (pattern.endsWith("/*")) {
            String prefix = pattern.substring(0, pattern.length() - 2);
            return uri.equals(prefix) || uri.startsWith(prefix + '/');
        }
        if (pattern.startsWith("*.")) {
            return uri.endsWith(pattern.substring(1));
        }
        return uri.equals(pattern);
    }
}
