package kd.bos.excelpreview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.exception.KDException;
import kd.bos.fileservice.excelpreview.ExcelPreview;
import kd.bos.service.bootstrap.Booter;
import kd.bos.testsupport.Http;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An Excel preview stored in Redis and served by the web app's preview filter.
 */
class ExcelPreviewTest {
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        TestZooKeeper.start();
        port = Http.freePort();
        System.setProperty("tempfile.redis", "127.0.0.1:6379");
        System.setProperty("domain.contextUrl", "http://127.0.0.1:" + port + "/ierp/");
        System.setProperty("JETTY_WEB_PORT", String.valueOf(port));
        System.setProperty("JETTY_WEBAPP_PATH", "043_service/src/main/webapp");
        Booter.main(null);
    }

    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    void storedPreviewIsServedWithItsWatermark() throws Exception {
        ExcelPreview preview = new ExcelPreviewServiceImpl();
        String id = "xp" + System.nanoTime();
        Map<String, Object> result = preview.preview(id, new ByteArrayInputStream(
                zip(id + "/" + id + ".html", "<html><head></head><body>Sheet1</body></html>")));
        assertEquals("success", result.get("status"), String.valueOf(result));
        String url = (String) result.get("url");
        assertEquals("http://127.0.0.1:" + port + "/ierp/excelpreview/" + id + "/" + id + ".html", url);
        preview.addWartermarkData(id, new ByteArrayInputStream(new byte[] {1, 2, 3}));

        HttpResponse<String> page = Http.call("GET", url);
        assertEquals("text/html; charset=gb2312", page.headers().firstValue("Content-Type").orElse(""));
        assertTrue(page.body().contains("Sheet1") && page.body().contains("base64,AQID"), page.body());

        preview.remove(id);
        assertTrue(Http.call("GET", url).body().contains("excel preview failed"));
        assertThrows(KDException.class, () -> preview.remove(""));
    }
}
