package kd.bos.monitor.home;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.util.ClassicTo404;

/**
 * The classic home page: the home page, turned off with the other classic pages
 * (monitor.classic.enable=false).
 */
public class ClassicHomeHandler extends HomeHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        if (ClassicTo404.redirectTo404(exchange)) {
            return;
        }
        super.handle0(exchange);
    }
}
