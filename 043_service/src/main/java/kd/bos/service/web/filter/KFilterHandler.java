package kd.bos.service.web.filter;

import kd.bos.service.web.servlet.KServletHandler;

/**
 * A KFilter with the URL pattern it filters (patterns as in KServletHandler).
 */
public class KFilterHandler {
    private final String pattern;
    private final KFilter filter;

    public KFilterHandler(String pattern, KFilter filter) {
        this.pattern = pattern;
        this.filter = filter;
    }

    public boolean isMatch(String uri) {
        return KServletHandler.matches(pattern, uri);
    }

    public KFilter getFilter() {
        return filter;
    }
}
