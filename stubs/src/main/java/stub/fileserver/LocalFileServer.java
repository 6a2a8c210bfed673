package stub.fileserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the platform's file server (attachmentServer.url, imageServer.url, ereceipt.url),
 * which cannot be had: an HTTP server on 127.0.0.1 keeping the files in a folder. It answers the
 * calls the file services (024_fileservice) make: POST file/upload.do (multipart: url, fileName,
 * createNewFileWhenExists and the part "file"; replies {status, url}), file/remove.do?path=,
 * file/exists.do?path= ({data: true|false}), file/getAllowExtensions.do and
 * file/getForbiddenExtensions.do (none), login/getTicket.do, and GET of a stored file's path
 * (URL-encoded), a missing one answered with the header isFileExist=false.
 * Run by hand: {@code mvn exec:java -Dexec.mainClass=stub.fileserver.LocalFileServer -Dexec.args="8090 target/fileserver"}.
 */
public class LocalFileServer {

    private final Server server;

    private final File root;

    public LocalFileServer(int port, File root) {
        this.root = root;
        this.server = new Server();
        HttpConfiguration config = new HttpConfiguration();
        // stored paths come URL-encoded as one path segment (a/b.txt as a%2Fb.txt)
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(config, HttpCompliance.LEGACY));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new FileServlet()), "/*");
        server.setHandler(context);
    }

    public LocalFileServer start() throws Exception {
        root.mkdirs();
        server.start();
        return this;
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File root = new File(args.length > 1 ? args[1] : "target/fileserver");
        new LocalFileServer(port, root).start().server.join();
    }

    private File file(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("invalid path: " + path);
            }
        }
        return new File(root, path);
    }

    private static void json(HttpServletResponse resp, Map<String, Object> body) throws IOException {
        resp.setContentType("application/json;charset=utf-8");
        resp.getOutputStream().write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> reply(String status, String key, Object value) {
        Map<String, Object> body = new HashMap<>();
        body.put("status", status);
        body.put(key, value);
        return body;
    }

    private class FileServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (!req.getRequestURI().endsWith("/file/upload.do")) {
                resp.sendError(404);
                return;
            }
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            upload.setHeaderEncoding("UTF-8");
            try {
                Map<String, String> fields = new HashMap<>();
                FileItem content = null;
                for (FileItem item : upload.parseRequest(req)) {
                    if (item.isFormField()) {
                        fields.put(item.getFieldName(), item.getString("UTF-8"));
                    } else {
                        content = item;
                    }
                }
                String path = fields.get("url");
                File target = file(path);
                if (target.exists() && Boolean.parseBoolean(fields.get("createNewFileWhenExists"))) {
                    String name = target.getName();
                    int dot = name.lastIndexOf('.');
                    for (int i = 1; target.exists(); i++) {
                        target = new File(target.getParentFile(), dot < 0 ? name + "(" + i + ")"
                                : name.substring(0, dot) + "(" + i + ")" + name.substring(dot));
                    }
                    path = path.substring(0, path.length() - name.length()) + target.getName();
                }
                target.getParentFile().mkdirs();
                try (InputStream in = content.getInputStream()) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                json(resp, reply("success", "url", path));
            } catch (Exception e) {
                json(resp, reply("error", "description", String.valueOf(e.getMessage())));
            }
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String uri = req.getRequestURI().substring(req.getContextPath().length());
            String path = req.getParameter("path");
            if (uri.endsWith("/file/remove.do")) {
                Files.deleteIfExists(file(path).toPath());
                json(resp, reply("success", "data", "true"));
            } else if (uri.endsWith("/file/exists.do")) {
                json(resp, reply("success", "data", String.valueOf(file(path).isFile())));
            } else if (uri.endsWith("/file/getAllowExtensions.do") || uri.endsWith("/file/getForbiddenExtensions.do")) {
                json(resp, reply("success", "data", ""));
            } else if (uri.endsWith("/login/getTicket.do")) {
                json(resp, reply("success", "data", UUID.randomUUID().toString()));
            } else {
                File file = file(java.net.URLDecoder.decode(uri.substring(1), "UTF-8"));
                if (!file.isFile()) {
                    resp.setHeader("isFileExist", "false");
                    json(resp, reply("success", "description", "file is not exist."));
                    return;
                }
                resp.setHeader("isFileExist", "true");
                resp.setContentType("application/octet-stream");
                resp.setContentLengthLong(file.length());
                try (OutputStream out = resp.getOutputStream()) {
                    Files.copy(file.toPath(), out);
                }
            }
        }
    }
}
