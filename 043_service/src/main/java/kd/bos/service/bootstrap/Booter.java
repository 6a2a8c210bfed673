/*
 * Boots the service process: main preloads the JDBC DriverManager class, runs the MC login setup,
 * starts the configuration service, then asks getBootServer for an embedded server and starts it
 * with the command-line arguments. getBootServer reads system properties to choose a Spring Boot
 * server loaded by class name, or an embedded Jetty or Tomcat server, and may rewrite the RPC type
 * property on the way.
 */
package kd.bos.service.bootstrap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.services.ConfigurationService;
import kd.bos.security.KDSecurityManager;
import kd.bos.service.bootstrap.embedjetty.EmbedJettyServer;
import kd.bos.service.bootstrap.embedtomcat.EmbedTomcatServer;
import kd.bos.service.mcserverhandler.MCServerHandler;

import org.apache.log4j.Logger;

public class Booter {
    private static final String KEY_BOOTER_TYPE = "mservice.booter.type";
    private static final String KEY_SPRINGBOOTERSERVER_CLASS = "kd.bos.service.bootstrap.springboot.SpringbootServer";

    static {
        /*
         * must before any logging initialization
         */
        KDSecurityManager.initialize();
    }
    
    /**
     * Placed after the static block so that, by textual initialization order, the security manager
     * is initialized before this logger is created.
     */
    private static Logger logger = Logger.getLogger(Booter.class);  

    public static void main(String[] args) {
        try {
            // Loading DriverManager runs its static initialization up front; if that fails, the
            // process exits with status -1 before anything else starts.
            Class.forName("java.sql.DriverManager");
        } catch (Exception e) {
            logger.error("Class forName java.sql.DriverManager error: "+e.getMessage(), e);
            System.exit(-1);
        }
        try {
            
            // MC setup runs first, so the system properties it sets are already in place when the
            // configuration service starts.
            MCServerHandler.handleMCLogin();
            ConfigurationService service = new ConfigurationService();
            service.start();
            BootServer server = getBootServer();
            if (args == null)
                args = new String[0];
            server.start(args);
            return;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS,
                    new Object[]{
                            "Booter.start  error:"
                                    +e.getMessage()});
        }
    }

    private static BootServer getBootServer() {
        String type = System.getProperty(KEY_BOOTER_TYPE);
        boolean springBoot =false;
        // A non-empty mservice.booter.type decides alone: only "springboot" selects Spring Boot,
        // so type "tomcat" with springboot.enable=true still gets an embedded server.
        if(type != null && type.length()>0) {
            springBoot = "springboot".equals(type);
        }else {
            springBoot = Boolean.getBoolean("springboot.enable");
        }
        if(springBoot) {
            try {
                return (BootServer) Class.forName(KEY_SPRINGBOOTERSERVER_CLASS).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new Error("Can't init springboot:"+e.getMessage(),e);
            }
        }
        
        String serviceType = System.getProperty("mservice.rpctype","dubbo");
        if ("feign".equals(serviceType)) {
            System.setProperty("mservice.rpctype","dubbo");
        }
        // webserver.type defaults to jetty; any other value, such as "tomcat", gives the Tomcat
        // server.
        if("jetty".equals(System.getProperty("webserver.type","jetty"))) {
            return new EmbedJettyServer();
        }
        return new EmbedTomcatServer();
    }
    
}
