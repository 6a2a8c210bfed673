package kd.bos.service.web.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.service.web.servlet.KServletConfig;

/**
 * The KFilters of the web app: the lines "urlPattern=class" of every classpath resource
 * META-INF/kd-web/kfilters ('#' starts a comment); the first listed runs first.
 */
public class KFilterConfig {
    public static final String RESOURCE = "META-INF/kd-web/kfilters";

    private KFilterConfig() {
    }

    public static List<KFilterHandler> getKFilters() {
        List<KFilterHandler> filters = new ArrayList<>();
        for (String[] entry : KServletConfig.readEntries(RESOURCE)) {
            filters.add(new KFilterHandler(entry[0], (KFilter) KServletConfig.newInstance(entry[1])));
        }
        return filters;
    }
}
