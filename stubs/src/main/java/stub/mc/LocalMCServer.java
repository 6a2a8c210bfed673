package stub.mc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the management centre's HTTP API, which the MC client (MCApiUtil,
 * LoginMCServiceApiImpl with mc.type=API) calls at mc.server.url: POST /api/getAllTenants answers
 * the tenants, POST /api/getAccounts (JSON body {tenantId}) the accounts of the tenant, both as
 * {"errorcode":100,"data":...}; the data are the JSON texts it was started with (in the form of
 * the settings mc.tenant.ids and mc.tenant.&lt;tenant&gt;.data). Any other path answers errorcode 404.
 */
public final class LocalMCServer implements AutoCloseable {
    private final HttpServer server;

    public LocalMCServer(int port, String tenantsJson, String accountsJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            readAll(exchange.getRequestBody());
            String body;
            if (path.endsWith("/api/getAllTenants")) {
                body = "{\"errorcode\":100,\"data\":" + tenantsJson + "}";
            } else if (path.endsWith("/api/getAccounts")) {
                body = "{\"errorcode\":100,\"data\":" + accountsJson + "}";
            } else {
                body = "{\"errorcode\":404,\"description\":\"no api " + path + "\"}";
            }
            reply(exchange, body);
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static void readAll(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        while (in.read(buf) != -1) {
            // the request body is not needed
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        LocalMCServer s = new LocalMCServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("MC stand-in on http://127.0.0.1:" + s.getPort());
    }
}
