package kd.bos.service.bootstrap.springboot;

import kd.bos.service.bootstrap.BootServer;

/**
 * The Spring Boot start that Booter loads by name (mservice.booter.type=springboot or
 * springboot.enable=true): runs SpringbootApplicationServer with the program's arguments.
 */
public class SpringbootServer implements BootServer {

    @Override
    public void start(String[] args) throws Exception {
        SpringbootApplicationServer.main(args);
    }
}
