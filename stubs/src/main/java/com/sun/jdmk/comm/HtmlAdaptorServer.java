// Stands in for com.sun.jdmk.comm.HtmlAdaptorServer of Sun's JDMK (the JMX HTML adaptor), which is not served.
package com.sun.jdmk.comm;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Shows the platform MBean server over HTTP as HTML (basic authentication with the added logins):
 * "/" lists the MBeans, "/?name=..." shows one MBean's attributes.
 */
public class HtmlAdaptorServer implements HtmlAdaptorServerMBean {
    private final List<AuthInfo> logins = new ArrayList<>();
    private int port = 8082;
    private HttpServer server;

    public void addUserAuthenticationInfo(AuthInfo authInfo) {
        logins.add(authInfo);
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    @Override
    public boolean isActive() {
        return server != null;
    }

    public synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Every request must log in here, so with no login added every request is refused; JDMK's
        // adaptor asks for no login when none was added.
        server.createContext("/", this::handle).setAuthenticator(new BasicAuthenticator("jmx") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return logins.stream().anyMatch(a -> a.getLogin().equals(user) && a.getPassword().equals(password));
            }
        });
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // This always uses the platform MBean server, whereas JDMK's adaptor uses the MBean server
        // it is registered in. The pages here only list MBeans and read attributes, without JDMK's
        // forms for setting attributes or invoking operations.
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        String query = exchange.getRequestURI().getRawQuery();
        StringBuilder sb = new StringBuilder("<html><body>");
        try {
            if (query != null && query.startsWith("name=")) {
                ObjectName name = new ObjectName(URLDecoder.decode(query.substring(5), "UTF-8"));
                sb.append("<h1>").append(escape(name.toString())).append("</h1><table border=\"1\">");
                for (MBeanAttributeInfo a : mbs.getMBeanInfo(name).getAttributes()) {
                    Object value;
                    try {
                        value = mbs.getAttribute(name, a.getName());
                    } catch (Exception e) {
                        value = "unavailable";
                    }
                    sb.append("<tr><td>").append(escape(a.getName())).append("</td><td>")
                            .append(escape(String.valueOf(value))).append("</td></tr>");
                }
                sb.append("</table>");
            } else {
                sb.append("<h1>MBeans</h1><ul>");
                for (ObjectName name : new TreeSet<>(mbs.queryNames(null, null))) {
                    sb.append("<li><a href=\"?name=").append(URLEncoder.encode(name.toString(), "UTF-8")).append("\">")
                            .append(escape(name.toString())).append("</a></li>");
                }
                sb.append("</ul>");
            }
        } catch (Exception e) {
            sb.append(escape(String.valueOf(e.getMessage())));
        }
        byte[] bytes = sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
