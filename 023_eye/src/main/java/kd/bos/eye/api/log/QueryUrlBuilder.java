/*
 * Builds the Elasticsearch search URL for a log query. The base URL comes from the monitor.es.url
 * system property. The index list names one daily index per prefix for every calendar day from the
 * query's start to its end. Prefixes come from the comma-separated monitor.es.index property, or
 * default to the cluster name plus "-log-". The number of indices is capped by
 * monitor.log.maxSearchRange, and the query flags make Elasticsearch skip daily indices that do
 * not exist.
 */
package kd.bos.eye.api.log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

public class QueryUrlBuilder {
    /**
     * Computed once at class load from the cluster name.
     */
    private static final String INDEX_PRE = Instance.getClusterName() + "-log-";

    private LogQueryRequest queryRequest;

    private QueryUrlBuilder(LogQueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    public static QueryUrlBuilder build(LogQueryRequest queryRequest) {
        return new QueryUrlBuilder(queryRequest);
    }

    /**
     * Fails fast when the base URL property is unset and adds a trailing slash so the index list
     * joins cleanly.
     */
    public String builder() {
        String esUrl = System.getProperty("monitor.es.url");
        if (StringUtils.isEmpty(esUrl)) {
            throw new NullPointerException("monitor url is null");
        }
        if (!esUrl.endsWith("/")) {
            esUrl = esUrl + "/";
        }
        return esUrl + getIndices() + "/_search?ignore_unavailable=true&allow_no_indices=true";
    }

    private String getIndices() {
        // No time zone is set, so the "Z"-suffixed strings are parsed, and split into days, in the
        // JVM default zone.
        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        List<String> time = queryRequest.getTime();
        int max_range = Integer.getInteger("monitor.log.maxSearchRange", 5);
        // TreeSet sorts the names and drops duplicates. The cap keeps the first names in sort
        // order, e.g. prefixes "a-,b-" over three days give six names, and a cap of 5 drops the
        // third day of "b-".
        Set<String> betweenTime = new TreeSet<>();
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
        String[] indices;
        try {
            Date startTime = sdfUTC.parse(time.get(0));
            Date endTime = sdfUTC.parse(time.get(1));
            Calendar sCalendar = Calendar.getInstance();
            sCalendar.setTime(startTime);
            int year = sCalendar.get(Calendar.YEAR);
            int month = sCalendar.get(Calendar.MONTH);
            int day = sCalendar.get(Calendar.DATE);
            // Moves both calendars to the start of their day, so the loop steps whole days;
            // milliseconds are not touched by set().
            sCalendar.set(year, month, day, 0, 0, 0);
            Calendar eCalendar = Calendar.getInstance();
            eCalendar.setTime(endTime);
            year = eCalendar.get(Calendar.YEAR);
            month = eCalendar.get(Calendar.MONTH);
            day = eCalendar.get(Calendar.DATE);
            eCalendar.set(year, month, day, 0, 0, 0);
            String indexPre = System.getProperty("monitor.es.index", INDEX_PRE);
            String[] indexPrefixes = indexPre.trim().split(",");
            // one index per prefix and day in the range
            while (sCalendar.before(eCalendar)) {
                for (int i = 0, n = indexPrefixes.length; i < n; i++) {
                    betweenTime.add(indexPrefixes[i] + outFormat.format(sCalendar.getTime()));
                }
                sCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            for (String pre : indexPrefixes) {
                betweenTime.add(pre + outFormat.format(eCalendar.getTime()));
            }
            int size = betweenTime.size() > max_range ? max_range : betweenTime.size();
            indices = Arrays.copyOf(betweenTime.toArray(new String[0]), size);
        } catch (Exception e) {
            // Any failure, such as a missing or unparseable time, falls back to the default prefix
            // with today's date and ignores monitor.es.index.
            return INDEX_PRE + outFormat.format(System.currentTimeMillis());
        }
        return String.join(",", indices);
    }
}
