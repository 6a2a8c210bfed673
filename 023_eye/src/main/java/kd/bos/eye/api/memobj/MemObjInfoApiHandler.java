package kd.bos.eye.api.memobj;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of memory of this node's objects: the monitor's page behind the eye's login.
 */
public class MemObjInfoApiHandler extends kd.bos.monitor.objmem.ObjMeminfoHandler {

    public MemObjInfoApiHandler() {
        super("/bos-monitor/objmem", "/goldeye/meminfo");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
