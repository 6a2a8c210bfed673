/*
 * Hands out a port by binding a server socket to port 0 and returning the number the system
 * assigned, and sends body-less requests through one shared client, returning the body as a
 * string.
 */
package kd.bos.testsupport;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Free loopback ports for servers the tests start, and plain HTTP calls to them.
 */
public final class Http {
    private static final HttpClient client = HttpClient.newHttpClient();

    private Http() {
    }

    public static int freePort() throws Exception {
        // The socket closes on return, so the port is only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static HttpResponse<String> call(String method, String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody()).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
