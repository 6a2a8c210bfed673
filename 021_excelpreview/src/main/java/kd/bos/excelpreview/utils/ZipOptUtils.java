package kd.bos.excelpreview.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads files out of a stored preview, a zip archive.
 */
public class ZipOptUtils {
    private ZipOptUtils() {
    }

    /**
     * The content of the entry whose path is filePath (or ends with "/" + filePath), or null when
     * the archive has none; entry names are read in the given charset. The zip stream is closed.
     */
    public static InputStream getInputStreamByFilePath(InputStream zip, Charset charset, String filePath)
            throws IOException {
        if (zip == null) {
            return null;
        }
        try (ZipInputStream in = new ZipInputStream(zip, charset)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                if (!entry.isDirectory() && (name.equals(filePath) || name.endsWith('/' + filePath))) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return new ByteArrayInputStream(out.toByteArray());
                }
            }
        }
        return null;
    }
}
