package kd.bos.monitor.httpserver;

import java.io.IOException;

/**
 * An exchange that can answer with a redirect of its own (a servlet response).
 */
public interface Redirectable {
    void sendRedirect(String url) throws IOException;
}
