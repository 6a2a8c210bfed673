package kd.bos.service.webserver;

import kd.bos.framework.lifecycle.services.ConfigurationService;
import kd.bos.service.bootstrap.embedjetty.EmbedJettyServer;

/**
 * The web node of a development start: loads the cluster's settings (ConfigurationService), then
 * serves the web app on an embedded Jetty (EmbedJettyServer); returns once it listens.
 */
public class JettyServer {
    private JettyServer() {
    }

    public static void main(String[] args) throws Exception {
        new ConfigurationService().start();
        new EmbedJettyServer().start(args == null ? new String[0] : args);
    }
}
