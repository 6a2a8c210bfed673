package kd.bos.service.bootstrap;

/**
 * The server Booter starts once the settings are loaded: an embedded web server (Jetty, Tomcat)
 * or Spring Boot.
 */
public interface BootServer {
    void start(String[] args) throws Exception;
}
