package kd.bos.fileservice.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Watermarks previews.
 */
public class WatermarkUtil {
    private WatermarkUtil() {
    }

    /**
     * Writes the html page to out with the icon (a PNG image) as a repeated background of its
     * body, so it shows behind the content; the style goes at the end of the head, or before the
     * content of a page without one. Nothing is written when the page is null.
     */
    public static void htmlWatermark(OutputStream out, InputStream html, String charset, InputStream icon)
            throws IOException {
        if (html == null) {
            return;
        }
        String page = new String(readAll(html), charset);
        String style = "<style>body{background-image:url(data:image/png;base64,"
                + Base64.getEncoder().encodeToString(readAll(icon)) + ");background-repeat:repeat;}</style>";
        int head = page.toLowerCase().indexOf("</head>");
        String marked = head >= 0 ? page.substring(0, head) + style + page.substring(head) : style + page;
        out.write(marked.getBytes(charset));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toByteArray();
    }
}
