/*
 * Starts metric reporters for registered MetricRegistry instances and keeps the running set in
 * step with the metrics.reporter.types setting. register records each registry with its domain and
 * starts each configured reporter type for it. startRepoter maps a type name to a built-in
 * backend, or to an extension looked up by that name. Each started reporter is stored under its
 * type in runningReporters, and each registry-to-type pair in runningRegistries. A configuration
 * listener set up in the static block compares the new type list with the running types, closes
 * removed types and starts added ones for every known registry.
 */
package kd.bos.metric.core;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Reporter;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.jmx.JmxReporter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.Closeable;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.encrypt.Encrypters;
import kd.bos.extension.ExtensionFactory;
import kd.bos.metric.reporter.Report;
import kd.bos.metric.reporter.cloudmetric.CloudMetricReporter;
import kd.bos.metric.reporter.cloudmetric.measurements.Sender;
import kd.bos.metric.reporter.common.CommonMetricsRepoter;
import kd.bos.metric.reporter.elasticsearch.ElasticSearchReporter;
import kd.bos.metric.reporter.kafka.KafkaReporter;
import kd.bos.metric.reporter.spi.SPIReport;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

import metrics_influxdb.HttpInfluxdbProtocol;
import metrics_influxdb.InfluxdbReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricReporter {
    /**
     * Lower-cased reporter type mapped to every reporter started for it, one per registry. The map
     * is a set multimap, so stop(type) can close all of them with a single removeAll. It is
     * wrapped as synchronized because registration and the configuration listener can run on
     * different threads.
     */
    private static final Multimap<String, Reporter> runningReporters = Multimaps.synchronizedSetMultimap(HashMultimap.create());
    /**
     * Records which reporter types have been started for each registry. start(type) reads it to
     * skip registries that already have that type, and stop(type) clears the pairs for a stopped
     * type so the type can be started again later.
     */
    private static final Multimap<MetricRegistry,String> runningRegistries = Multimaps.synchronizedSetMultimap(HashMultimap.create());
    /**
     * Every registry ever passed to register, mapped to its domain. It is never cleared, so a
     * reporter type that is enabled later also reaches registries that were registered earlier.
     */
    private static final ConcurrentHashMap<MetricRegistry,String> allRegistries = new ConcurrentHashMap<>();

    private static final String INFLUX_DB = "influxdb";
    private static final String CLOUD_METRIC = "cloudmetric";
    private static final String HA_WATCH = "hawatch";
    private static final String KAFKA = "kafka";
    private static final String ELASTICSEARCH = "elasticsearch";
    private static final String CONFIG_KEY = "metrics.reporter";
    private static final String CONFIG_KEY_TYPES = "metrics.reporter.types";
    private static final String CONFIG_KEY_INFLUX_DB = "metrics.reporter.influxdb";
    private static final String CONFIG_KEY_CLOUD_METRIC = "metrics.reporter.cloudmetric";
    private static final String CONFIG_KEY_HA_WATCH = "metrics.reporter.hawatch";
    private static final String CONFIG_KEY_KAFKA = "metrics.reporter.kafka";
    private static final String CONFIG_KEY_ELASTICSEARCH = "metrics.reporter.elasticsearch";
    private static final String NOT_CONFIGURED = " not configured.";
    private static final String UNKNOWN = "Unknown";
    private static final String CLUSTER_NAME = "clusterName";
    private static final String APP_NAME = "appName";
    private static final String KD_METRICS = "kdmetrics";
    private static final String CATEGORY = "category";
    private static final String METRIC_FILTER = "metricFilter";
    private static final String INTERVAL = "interval";
    private static final String CLIENT_IP = "clientIp";
    private static final String CLIENT_HOST_NAME = "clientHostName";
    private static final String METRIC_TAGS = "metricTags";

    private static Logger logger = LoggerFactory.getLogger(MetricReporter.class);

    /**
     * Sent as the clientHostName tag by every tagged backend. It stays null if neither the system
     * property nor the local host lookup gives a name.
     */
    private static String clientHostName;

    static {
        // The listener is registered once, when the class is loaded, so type changes made after
        // that point take effect without restarting the process.
        initListener();
        // A dockerHostName system property takes precedence over the host name the JVM resolves
        // for the local machine.
        clientHostName = System.getProperty("dockerHostName");
        if (clientHostName == null) {
            try {
                clientHostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                logger.warn("MetricReporter static error:",e);
            }
        }
    }

    private static final Set<String> getConfigedReporters(){
        // Without the property, only JMX reporting is started.
        String types = System.getProperty(CONFIG_KEY_TYPES,"jmx");
        types = types.trim();
        HashSet<String> sets = new HashSet<>();
        // Types may be separated by commas or line breaks. For example, "jmx, kafka\ninfluxdb"
        // gives {jmx, kafka, influxdb}, and blank entries are dropped. Case is kept here because
        // startRepoter lower-cases each name itself.
        for(String report : types.split(",|\r|\n")){
            if(report.trim().length() > 0) {
                sets.add(report.trim());
            }
        }
        return sets;
    }

    private  static void initListener(){
        // The callback receives the whole new property value and treats it as a String.
        ConfigurationUtil.observeChange(CONFIG_KEY_TYPES,(key,newValue)->{
            typesChanged((String)newValue);
        });
    }

    private static void typesChanged(String types){
        HashSet<String> sets = new HashSet<>();
        // Names are lower-cased so they can be compared with the lower-cased keys in
        // runningReporters. For example, "JMX" and "jmx" count as the same type.
        for(String report : types.split(",|\r|\n")){
            if(report.trim().length() > 0) {
                sets.add(report.trim().toLowerCase());
            }
        }
        Set<String> runningSet;
        // The key set is copied under the multimap's own lock, because iterating a synchronized
        // multimap's views needs manual synchronization. The copy also lets stop and start change
        // the map while the loops below run.
        synchronized (runningReporters) {
            runningSet = new HashSet<>(runningReporters.keySet());
        }

        // Types are stopped before new ones start. A type whose start failed for every registry
        // never reached runningReporters, so it is missing from runningSet and is tried again on
        // the next change that still lists it.
        runningSet.stream().filter(type -> !sets.contains(type)).forEach(MetricReporter::stop);

        sets.stream().filter(type -> !runningSet.contains(type)).forEach(MetricReporter::start);
    }

    private static void stop(String type){
        // removeAll both detaches and returns the reporters, so each one is closed exactly once. A
        // failure to close one reporter is logged and does not stop the others from closing.
        runningReporters.removeAll(type).stream().forEach(reporter -> {
            try {
                ((Closeable) reporter).close();
            }catch (Exception e)
            {
                logger.error("MetricReporter stop error:",e);
            }
        });
        // The pair is removed for every known registry, so start(type) will pick up all of them
        // again if the type returns.
        allRegistries.keySet().stream().forEach(registry->{
            runningRegistries.remove(registry,type);
        });

    }

    private static void start(String type){
        // Only registries that do not already have this type running are started. This avoids a
        // second reporter for the same registry and type.
        allRegistries.keySet().stream().filter(registry ->!runningRegistries.containsEntry(registry, type))
                .forEach(registry -> {
                    start(registry,type);
                });
    }

    private static void start(MetricRegistry registry, String reporter){
        // The domain comes from the entry stored by register. JMX uses it to name the reported
        // beans.
        String domain = allRegistries.get(registry);
        startRepoter(reporter, domain, registry);
    }

    public static void register(String domain, MetricRegistry registry) {
        // The registry is stored before any reporter starts, so it is already visible to the
        // configuration listener even if a start below fails.
        allRegistries.put(registry,domain);
        Set<String> reporters = getConfigedReporters();
        for(String reporter : reporters) {
            startRepoter(reporter, domain, registry);
        }
    }
    private static void startRepoter(String reporter,String domain, MetricRegistry registry){
        // Lower-casing makes the match case-insensitive. Any name that is not one of the six
        // built-in types is handed to the extension lookup.
        reporter = reporter.toLowerCase();
        switch (reporter){
            case "jmx":
                reportJmx(domain,registry);
                break;
            case INFLUX_DB:
                reportInfluxdb(domain,registry) ;
                break;
            case CLOUD_METRIC:
               reportCloudMetric(domain,registry) ;
               break;
            case HA_WATCH:
                reportHaWatch(domain,registry);
                break;
            case KAFKA:
                reportKafka(domain,registry);
                break;
            case ELASTICSEARCH:
                reportElasticsearch(domain,registry);
                break;
            default:
                reportBySPI(reporter,domain,registry);
                break;
        }
    }

    private static boolean reportCloudMetric(String domain, MetricRegistry registry){
        try {
            // The property holds text in java.util.Properties format, which props.load parses
            // below. A missing property is logged, and no reporter starts for this registry.
            String config = System.getProperty(CONFIG_KEY_CLOUD_METRIC);
            if (config == null) {
                logger.error(CONFIG_KEY_CLOUD_METRIC + NOT_CONFIGURED);
                return false;
            }
            String clusterName = System.getProperty(CLUSTER_NAME,UNKNOWN);
            String appName = System.getProperty(APP_NAME, UNKNOWN);
            String clientIp = NetAddressUtils.getLocalIpAddress();
            Properties props = new Properties();
            props.load(new StringReader(config));
            String url = props.getProperty("url");
            // Missing settings fall back to defaults: an empty token, the kdmetrics category,
            // every metric (no filter), and a 30-second interval.
            String token = props.getProperty("token", "");
            String category = props.getProperty(CATEGORY, KD_METRICS);
            MetricFilter metricFilter = createMetricFilter(props.getProperty(METRIC_FILTER));
            int interval = Integer.parseInt(props.getProperty(INTERVAL, "30"));
            CloudMetricReporter.Builder builder = CloudMetricReporter.forRegistry(registry).url(url)
                    .category(category).convertRatesTo(TimeUnit.SECONDS).convertDurationsTo(TimeUnit.MILLISECONDS)
                    .filter(metricFilter).skipIdleMetrics(false).token(token).tag(CLUSTER_NAME, clusterName)
                    .tag(APP_NAME, appName).tag(CLIENT_IP, clientIp).tag(CLIENT_HOST_NAME, clientHostName);
            // metricTags lists names of system properties. Each listed name becomes a tag whose
            // value is that property, or Unknown if it is not set. For example,
            // metricTags=zone,rack adds zone and rack tags.
            String metricTagsStr = props.getProperty(METRIC_TAGS, "");
            String[] metricTags = metricTagsStr.split(",");
            for (String tag : metricTags) {
                if (!StringUtils.isEmpty(tag)) {
                    String value = System.getProperty(tag,UNKNOWN);
                    builder.tag(tag, value);
                }
            }
            // These tag values are read from the current thread, that is, the one calling register
            // or handling the change. Keys with no value on that thread are skipped.
            for(String key : MetricTags.threadKeys){
                String value = (String) ThreadTruck.get(key);
                if(value != null){
                    builder.tag(key,value);
                }
            }

            ScheduledReporter reporter = builder.build();
            reporter.start(interval, TimeUnit.SECONDS);
            // The reporter is recorded only after start succeeds. Any exception leaves both maps
            // unchanged and returns false.
            runningReporters.put(CLOUD_METRIC, reporter);
            runningRegistries.put(registry,CLOUD_METRIC);
            return true;
        } catch (Exception t) {
            logger.warn("error when report to cloudmetric", t);
            return false;
        }
    }

    private static MetricFilter createMetricFilter(String value){
        // A missing filter setting passes every metric.
        if(value == null){
            return MetricFilter.ALL;
        }

        // Names can be separated by semicolons or commas and are trimmed. The match is on the
        // exact full name. For example, "a.count; b.timer" keeps only those two metrics.
        String[] parts = value.split(";|,");
        HashSet<String> set = new HashSet<>();
        for(String part : parts){
            set.add(part.trim());
        }
        return new MetricFilter() {
            @Override
            public boolean matches(String name, Metric metric) {
                return set.contains(name);
            }
        };
    }

    private static boolean reportInfluxdb(String domain, MetricRegistry registry){
        try {
            String config = System.getProperty(CONFIG_KEY_INFLUX_DB);
            if(config == null){
                logger.error(CONFIG_KEY_INFLUX_DB + NOT_CONFIGURED);
                return false;
            }

            String clusterName = System.getProperty(CLUSTER_NAME,UNKNOWN);
            String appName = System.getProperty(APP_NAME, UNKNOWN);
            String clientIp = NetAddressUtils.getLocalIpAddress();

            Properties props = new Properties();
            props.load(new StringReader(config));
            // host and port have no defaults. A missing port makes parseInt throw, which the catch
            // below turns into a logged error and a false result.
            String host = props.getProperty("host");
            int port = Integer.parseInt(props.getProperty("port"));
            String user = props.getProperty("user");
            String password = props.getProperty("password");
            // The configured password goes through Encrypters.decode before it is given to the
            // HTTP protocol.
            password = Encrypters.decode(password);
            String db = props.getProperty("db", KD_METRICS);

            int interval = Integer.parseInt(props.getProperty(INTERVAL, "30"));
            // Unlike the other tagged backends, this one always reports every metric and adds no
            // metricTags or thread tags.
            InfluxdbReporter.Builder builder = InfluxdbReporter.forRegistry(registry)
                    .protocol(new HttpInfluxdbProtocol("http",host,port,user,password,db))
                    .convertRatesTo(TimeUnit.SECONDS)
                    .convertDurationsTo(TimeUnit.MILLISECONDS)
                    .filter(MetricFilter.ALL)
                    .skipIdleMetrics(false)
                    .tag(CLUSTER_NAME, clusterName)
                    .tag(APP_NAME, appName)
                    .tag(CLIENT_IP, clientIp)
                    .tag(CLIENT_HOST_NAME, clientHostName);

            ScheduledReporter reporter = builder.build();
            reporter.start(interval, TimeUnit.SECONDS);
            runningReporters.put(INFLUX_DB, reporter);
            runningRegistries.put(registry,INFLUX_DB);
            return true;
        } catch (Exception t) {
            logger.error("error when report to influxdb", t);
            return false;
        }
    }

    private static boolean reportHaWatch(String domain, MetricRegistry registry){
        try {
            String config = System.getProperty(CONFIG_KEY_HA_WATCH);
            if (config == null) {
                logger.error(CONFIG_KEY + NOT_CONFIGURED);
                return false;
            }

            String clusterName = System.getProperty(CLUSTER_NAME,UNKNOWN);
            String appName = System.getProperty(APP_NAME, UNKNOWN);
            String clientIp = NetAddressUtils.getLocalIpAddress();


            Properties props = new Properties();
            props.load(new StringReader(config));
            // This backend has a shorter default interval of 15 seconds.
            int interval = Integer.parseInt(props.getProperty(INTERVAL, "15"));
            String category = props.getProperty(CATEGORY, KD_METRICS);
            MetricFilter metricFilter = createMetricFilter(props.getProperty(METRIC_FILTER));

            // The sender class is loaded by name at run time. If it is not on the classpath, the
            // exception is caught below, logged, and no reporter starts.
            Class<?> clz= Class.forName("kd.bos.ha.watch.reporter.HaWatchSender");
            Sender sender = (Sender)clz.newInstance();
            CommonMetricsRepoter.Builder builder = CommonMetricsRepoter.forRegistry(registry)
                    .category(category)
                    .convertRatesTo(TimeUnit.SECONDS)
                    .convertDurationsTo(TimeUnit.MILLISECONDS)
                    .filter(metricFilter)
                    .withSender(sender)
                    .skipIdleMetrics(false)
                    .tag(CLUSTER_NAME,clusterName)
                    .tag(APP_NAME, appName)
                    .tag(CLIENT_IP, clientIp)
                    .tag(CLIENT_HOST_NAME, clientHostName);
            String metricTagsStr = props.getProperty(METRIC_TAGS, "");
            String[] metricTags = metricTagsStr.split(",");
            for (String tag : metricTags) {
                if (!StringUtils.isEmpty(tag)) {
                    String value = System.getProperty(tag,UNKNOWN);
                    builder.tag(tag, value);
                }
            }
            ScheduledReporter reporter = builder.build();
            reporter.start(interval, TimeUnit.SECONDS);
            runningReporters.put(HA_WATCH, reporter);
            runningRegistries.put(registry,HA_WATCH);
            return true;
        } catch (Exception t) {
            logger.error("error when report to hawatch", t);
            return false;
        }
    }

  private static void reportJmx(String domain, MetricRegistry registry){
      JmxReporter reporter = JmxReporter.forRegistry(registry).inDomain(domain).build();
      // JmxReporter takes no interval, because it exposes the registry's metrics as MBeans rather
      // than pushing them on a schedule. Unlike the other backends, failures here are not caught.
      reporter.start();
      runningReporters.put("jmx", reporter);
      runningRegistries.put(registry,"jmx");
  }

    private static boolean reportKafka(String domain, MetricRegistry registry){
        try {
            String config = System.getProperty(CONFIG_KEY_KAFKA);
            if (config == null) {
                logger.error(CONFIG_KEY + NOT_CONFIGURED);
                return false;
            }

            String clusterName = System.getProperty(CLUSTER_NAME,UNKNOWN);
            String appName = System.getProperty(APP_NAME, UNKNOWN);
            String clientIp = NetAddressUtils.getLocalIpAddress();


            Properties props = new Properties();
            props.load(new StringReader(config));
            // The connection settings are passed unchanged to the builder's getSender, and the
            // interval defaults to 15 seconds.
            String host = props.getProperty("host");
            String topic = props.getProperty("topic");
            String user = props.getProperty("user");
            String password = props.getProperty("password");
            int interval = Integer.parseInt(props.getProperty(INTERVAL, "15"));
            String category = props.getProperty(CATEGORY, KD_METRICS);
            MetricFilter metricFilter = createMetricFilter(props.getProperty(METRIC_FILTER));

            KafkaReporter.Builder builder = KafkaReporter.forRegistry(registry)
                    .category(category)
                    .convertRatesTo(TimeUnit.SECONDS)
                    .convertDurationsTo(TimeUnit.MILLISECONDS)
                    .filter(metricFilter)
                    .getSender(host,topic,user,password)
                    .skipIdleMetrics(false)
                    .tag(CLUSTER_NAME,clusterName)
                    .tag(APP_NAME, appName)
                    .tag(CLIENT_IP, clientIp)
                    .tag(CLIENT_HOST_NAME, clientHostName);
            String metricTagsStr = props.getProperty(METRIC_TAGS, "");
            String[] metricTags = metricTagsStr.split(",");
            for (String tag : metricTags) {
                if (!StringUtils.isEmpty(tag)) {
                    String value = System.getProperty(tag,UNKNOWN);
                    builder.tag(tag, value);
                }
            }
            ScheduledReporter reporter = builder.build();
            reporter.start(interval, TimeUnit.SECONDS);
            runningReporters.put(KAFKA, reporter);
            runningRegistries.put(registry,KAFKA);
            return true;
        } catch (Exception t) {
            logger.error("error when report to kafka", t);
            return false;
        }
    }

    private static boolean reportElasticsearch(String domain, MetricRegistry registry) {
        try {
            // This backend reads only its interval, from a separate system property that defaults
            // to 10 seconds. It needs no properties-format configuration.
            String property = System.getProperty(CONFIG_KEY_ELASTICSEARCH + ".interval", "10");
            int interval = Integer.parseInt(property);
            ElasticSearchReporter.Builder builder = ElasticSearchReporter.forRegistry(registry)
                    .convertRatesTo(TimeUnit.SECONDS)
                    .convertDurationsTo(TimeUnit.MILLISECONDS)
                    .skipIdleMetrics(false)
                    .tag(CLIENT_HOST_NAME, clientHostName);

            ScheduledReporter reporter = builder.build();
            reporter.start(interval, TimeUnit.SECONDS);
            runningReporters.put(ELASTICSEARCH, reporter);
            runningRegistries.put(registry, ELASTICSEARCH);
        } catch (Exception e) {
            logger.warn("Exception occurred when send metrics by elasticsearch",e);
        }
        return false;
    }

    private static boolean reportBySPI(String reporterType,String domain, MetricRegistry registry){
	    try{
            // The configuration key is the reporter name added to the common prefix. For example,
            // a type "foo" reads metrics.reporter.foo.
            String configKey = new StringBuffer().append(CONFIG_KEY).append(".").append(reporterType).toString();
            String config = System.getProperty(configKey);

            Properties props = new Properties();
            // A missing configuration is only a warning here. The reporter still starts, with a
            // 15-second interval and every metric.
            if(config == null){
                logger.warn("{} not configured.",configKey);
            } else {
                props.load(new StringReader(config));
            }
            int interval = Integer.parseInt(props.getProperty(INTERVAL, "15"));
            MetricFilter metricFilter = createMetricFilter(props.getProperty(METRIC_FILTER));

            ExtensionFactory<Report> extensionFactory = ExtensionFactory.getExtensionFacotry(Report.class);
            // The Report implementation is looked up by the lower-cased type name and wrapped in
            // SPIReport, which drives it on the shared schedule.
            Report report = extensionFactory.getExtension(reporterType);

            logger.info("Metrcis spi load class : {}",report.getClass().getName());


            ScheduledReporter reporter = new SPIReport(report,registry,reporterType, metricFilter, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
            reporter.start(interval, TimeUnit.SECONDS);
            runningReporters.put(reporterType, reporter);
            runningRegistries.put(registry,reporterType);
            return true;
        }catch (Exception e){
	        logger.warn("Exception occurred when send metrics by reportBySPI",e);
        }
	    return false;
    }
}
