/*
 * Tests the attachment FileService against a LocalFileServer that listens on a free port and keeps
 * files in a temp folder. ZooKeeper is started and attachmentServer.url is set before the factory
 * is asked for the service. Every test then shares that one static service. Each test writes under
 * its own prefix (t1 to t6), so tests can share the server without clashing.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.KDException;
import kd.bos.fileservice.impl.HttpFileClient;
import kd.bos.testsupport.TestZooKeeper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.fileserver.LocalFileServer;

/**
 * The attachment file service against the stand-in file server (files kept in a temp folder).
 */
class FileServiceTest {
    /**
     * Created with port 0, so it binds a free port; getPort() supplies the real one for the URL,
     * and it is stopped in stop().
     */
    private static LocalFileServer fileServer;
    private static FileService service;

    @BeforeAll
    static void start() throws Exception {
        // Must come before the factory call, which needs the configuration the test ZooKeeper
        // provides.
        TestZooKeeper.start();
        fileServer = new LocalFileServer(0, Files.createTempDirectory("fileserver").toFile()).start();
        System.setProperty("attachmentServer.url", "http://127.0.0.1:" + fileServer.getPort());
        service = FileServiceFactory.getAttachmentFileService();
    }

    @AfterAll
    static void stop() throws Exception {
        fileServer.stop();
    }

    /**
     * The file name is the last path segment: "t1/docs/说明 a.txt" gives "说明 a.txt". createNew
     * decides whether an existing path gets a fresh name or is overwritten. The returned string is
     * the stored path.
     */
    private static String upload(String path, String text, boolean createNew) {
        FileItem item = new FileItem(path.substring(path.lastIndexOf('/') + 1), path,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        item.setCreateNewFileWhenExists(createNew);
        return service.upload(item);
    }

    /**
     * Gathers the file in memory and decodes it as UTF-8.
     */
    private static String download(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.download(url, out, null);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void uploadDownloadExistsDelete() {
        // A path with Chinese text and a space comes back unchanged as the URL.
        String url = upload("t1/docs/说明 a.txt", "hello 你好", false);
        assertEquals("t1/docs/说明 a.txt", url);
        assertTrue(service.exists(url));
        assertEquals("hello 你好", download(url));
        // With createNew on an existing file, "(1)" goes before the extension. With it off, the
        // same path is overwritten, which the v3 download confirms.
        assertEquals("t1/docs/说明 a(1).txt", upload(url, "v2", true));
        assertEquals("t1/docs/说明 a.txt", upload(url, "v3", false));
        assertEquals("v3", download(url));
        service.delete(url);
        assertFalse(service.exists(url));
    }

    @Test
    void batchDownloadZipsFilesAndDirectories() throws Exception {
        // b is stored under t2/x, but its zip entry is named by the Dir nesting, d/sub/b.txt. The
        // null in the file array yields no entry, as the two-entry list shows.
        BatchDownloadRequest.File a = new BatchDownloadRequest.File("a.txt", upload("t2/a.txt", "A", false));
        BatchDownloadRequest.File b = new BatchDownloadRequest.File("b.txt", upload("t2/x/b.txt", "B", false));
        BatchDownloadRequest.Dir sub = new BatchDownloadRequest.Dir("sub", new BatchDownloadRequest.File[] {b}, null);
        BatchDownloadRequest.Dir top = new BatchDownloadRequest.Dir("d", null, new BatchDownloadRequest.Dir[] {sub});
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        service.batchDownload(new BatchDownloadRequest(new BatchDownloadRequest.File[] {a, null}, new BatchDownloadRequest.Dir[] {top}), zip, null);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                entries.add(e.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(List.of("a.txt=A", "d/sub/b.txt=B"), entries);
    }

    @Test
    void multipartRequestParsedAndStored() throws Exception {
        // Jetty on port 0. The servlet parses the multipart request and echoes the stored url,
        // appId and create-new flag as JSON.
        Server web = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                FileItem item = FileItemParser.parseHttpRequest(req);
                String url = service.upload(item);
                resp.getWriter().write("{\"url\":\"" + url + "\",\"appId\":\"" + item.getAppId() + "\",\"new\":\""
                        + item.isCreateNewFileWhenExists() + "\"}");
            }
        }), "/upload");
        web.setHandler(context);
        web.start();
        try {
            Map<String, String> args = new HashMap<>();
            args.put("url", "t3/up.txt");
            args.put("appId", "bos");
            // Padded, upper-case " TRUE " comes back as "true", so the parser trims the value and
            // ignores case.
            args.put("createNewFileWhenExists", " TRUE ");
            args.put("fileName", "C:\\dir\\up.txt");
            // The port comes from web.getURI() because the server was bound to port 0.
            Map<String, String> reply = HttpFileClient.sendFile("http://127.0.0.1:" + web.getURI().getPort() + "/upload",
                    5000, new ByteArrayInputStream("posted".getBytes()), args);
            assertEquals("t3/up.txt", reply.get("url"));
            assertEquals("bos", reply.get("appId"));
            assertEquals("true", reply.get("new"));
            assertEquals("posted", download("t3/up.txt"));
        } finally {
            web.stop();
        }
    }

    @Test
    void previewServesTextAsItIs() throws Exception {
        String url = upload("t4/readme.txt", "预览 text", false);
        // A text file needs no conversion: the status is notNeedChange with charset utf-8, and
        // result is a stream of the stored bytes, closed by the try block.
        Map<String, Object> preview = service.preview("readme.txt", url, "test-agent");
        assertEquals("notNeedChange", preview.get("status"));
        assertEquals("utf-8", preview.get("charset"));
        try (InputStream in = (InputStream) preview.get("result")) {
            assertEquals("预览 text", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, String> resHeader = new HashMap<>();
        // This download overload fills the response header map, including isFileExist. The object
        // it returns is closed at once.
        service.download(url, new HashMap<>(), resHeader).close();
        assertEquals("true", resHeader.get("isFileExist"));

        // A missing file gives status "error" instead of an exception, and a null user agent is
        // accepted.
        Map<String, Object> missing = service.preview("none.pdf", "t4/none.pdf", null);
        assertEquals("error", missing.get("status"));
    }

    @Test
    void compressedPictureFitsItsCapacity() throws Exception {
        // Seeded random noise barely compresses, so the PNG is large and the test is reproducible.
        BufferedImage noise = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", png);
        // The capacity 40 is in kilobytes: the check below allows up to 40 * 1024 bytes.
        String url = service.compressPicUpload(new FileItem("p.png", "t5/p.png", new ByteArrayInputStream(png.toByteArray())), 40);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        service.download(url, stored, null);
        assertTrue(stored.size() <= 40 * 1024 && stored.size() < png.size(), stored.size() + " of " + png.size());
        // The stored picture must also be narrower than 300 pixels, so compression scales it down
        // rather than only recoding it.
        assertTrue(ImageIO.read(new ByteArrayInputStream(stored.toByteArray())).getWidth() < 300);
    }

    @Test
    void errors() {
        // A path with no extension is rejected with a KDException saying the file extension must
        // not be empty.
        KDException noExt = assertThrows(KDException.class, () -> upload("t6/noext", "x", false));
        assertTrue(noExt.getMessage().contains("文件扩展名不能为空"), noExt.getMessage());
        assertFalse(service.exists("t6/none.txt"));
        // In this setup, asking the factory for the e-receipt service throws a KDException.
        assertThrows(KDException.class, FileServiceFactory::getEreceiptService);
    }
}
