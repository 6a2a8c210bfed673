/*
 * Exposes the platform MBean server through an HTML adaptor with user authentication when a port
 * is configured. Settings come from system properties or environment variables.
 */
package kd.bos.eye.api.jmx;

import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import kd.bos.context.OperationContextCreator;

import org.apache.log4j.Logger;

public class JmxHttpAdapter {
    private static Logger log = Logger.getLogger(JmxHttpAdapter.class);

    public static void start() {
        OperationContextCreator.getOrCreateForBos();
        // The adaptor is opt-in: when JMX_HTTP_PORT is set in neither place, the method returns
        // before creating anything.
        String portValue = getProperty("JMX_HTTP_PORT", null);
        if (portValue == null) {
            return;
        }
        int port = Integer.parseInt(portValue);

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        HtmlAdaptorServer adapter = new HtmlAdaptorServer();
        String user = getProperty("JMX_HTTP_ADMIN_USER", "admin");
        String password = getProperty("JMX_HTTP_ADMIN_PASSWORD", "admin");
        adapter.addUserAuthenticationInfo(new AuthInfo(user, password));
        try {
            ObjectName adapterName = new ObjectName("Server:name=HttpAdaptor");
            adapter.setPort(port);
            // Registered under Server:name=HttpAdaptor before start, so the adaptor itself shows
            // up as an MBean. A failure here is logged and not rethrown.
            mbs.registerMBean(adapter, adapterName);
            adapter.start();
        } catch (Exception e) {
            log.error("Start jmx http adapter error.", e);
        }
        log.info("Jmx http adapter started.");
    }

    /**
     * A system property wins over an environment variable of the same name. The default is used
     * only when both are null.
     */
    private static String getProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        value = System.getenv(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }


}
