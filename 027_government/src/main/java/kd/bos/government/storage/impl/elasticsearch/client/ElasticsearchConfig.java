/*
 * Reads Elasticsearch connection settings from JVM system properties once, when the object is
 * constructed. The gov.trace.reporter.es.* properties win when their url is set; otherwise
 * monitor.es.* is used, and if neither url is set every field keeps its default (null or 0). The
 * url is then split into host and port, the password is passed through Encrypters.decode, and the
 * client type and cluster name are read for the transport client.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class ElasticsearchConfig {

    private static Log logger = LogFactory.getLog(ElasticsearchConfig.class);

    private String clusterName;

    private String ip;

    private int port;

    private String userName;

    private String password;

    private String type;

    public ElasticsearchConfig() {
        init();
    }

    private final void init() {
        String url = System.getProperty("gov.trace.reporter.es.url");
        if (StringUtils.isNotEmpty(url)) {
            if (url.endsWith("/")) {
                url = url.substring(0, url.lastIndexOf('/'));
            }
            userName = System.getProperty("gov.trace.reporter.es.user");
            password = System.getProperty("gov.trace.reporter.es.pwd");
        } else {
            url = System.getProperty("monitor.es.url");
            if (StringUtils.isEmpty(url)) {
                return;
            }
            if (url.endsWith("/")) {
                url = url.substring(0, url.lastIndexOf('/'));
            }
            userName = System.getProperty("monitor.es.user");
            password = System.getProperty("monitor.es.password");
        }
        if (StringUtils.isNotEmpty(password)) {
            password = Encrypters.decode(password);
        }

        String text = url;
        int schemeIdx = url.indexOf("://");
        if (schemeIdx > 0) {
            text = url.substring(schemeIdx + 3);
        }
        int portIdx = text.lastIndexOf(":");
        if (portIdx > 0) {
            try {
                // On a non-numeric port, port stays 0 while ip is still assigned below.
                port = Integer.parseInt(text.substring(portIdx + 1));
            } catch (NumberFormatException e) {
                logger.error("monitor.es.url parse exception ,check it ", e);
            }
            ip = text.substring(0, portIdx);
        }
        // The type defaults to "highLevel", and the comparison ignores case; the cluster name is
        // read only for any other type.
        type = System.getProperty("monitor.es.client.type", "highLevel");
        if (!"highLevel".equalsIgnoreCase(type)) {
            clusterName = System.getProperty("monitor.es.clustername");
        }
        
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getType() {
        return type;
    }

}
