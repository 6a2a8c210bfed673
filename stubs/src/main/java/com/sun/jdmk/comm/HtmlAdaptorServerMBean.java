// Stands in for com.sun.jdmk.comm.HtmlAdaptorServerMBean of Sun's JDMK (the JMX HTML adaptor), which is not served.
package com.sun.jdmk.comm;

/**
 * The HTML adaptor as an MBean: its port and whether it runs.
 */
public interface HtmlAdaptorServerMBean {
    int getPort();

    boolean isActive();
}
