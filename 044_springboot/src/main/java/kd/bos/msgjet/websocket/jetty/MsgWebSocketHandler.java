package kd.bos.msgjet.websocket.jetty;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * The message watch endpoint (msgwatch) on the embedded Jetty: accepts WebSocket upgrades and
 * keeps each connection open as a plain session.
 */
public class MsgWebSocketHandler extends WebSocketHandler {

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.setCreator((req, resp) -> new WebSocketAdapter());
    }
}
