package kd.bos.fileservice.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.enums.PreviewParams;

/**
 * Text file charsets and temporary files of the file services.
 */
public class FileUtil {

    /**
     * How much of a text file the charset check reads; within a BufferedInputStream's buffer, so a
     * mark set before it holds.
     */
    private static final int PROBE = 4096;

    /**
     * The charset of a text stream, by its byte order mark, else "utf-8" when its start is valid
     * UTF-8, else "ANSI". Reads up to 4 KB: the caller marks and resets the stream around it.
     */
    public static String getFilecharset(InputStream in) {
        try {
            byte[] head = new byte[PROBE];
            int len = 0;
            int n;
            while (len < PROBE && (n = in.read(head, len, PROBE - len)) > 0) {
                len += n;
            }
            if (len >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
                return PreviewParams.UTF_8.getEnumName();
            }
            if (len >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
                return PreviewParams.UNICODE.getEnumName();
            }
            if (len >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
                return PreviewParams.UNICODE_BIG_ENDIAN.getEnumName();
            }
            return isUtf8(head, len) ? PreviewParams.UTF_8.getEnumName() : PreviewParams.ANSI.getEnumName();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, "read charset failed");
        }
    }

    /**
     * The same, marking and resetting the stream itself.
     */
    public static String getFilecharsetNew(InputStream in) {
        in.mark(PROBE);
        try {
            return getFilecharset(in);
        } finally {
            try {
                in.reset();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.downloadFailed, "read charset failed");
            }
        }
    }

    // a multi-byte sequence cut at the end of the probe still counts as UTF-8
    private static boolean isUtf8(byte[] bytes, int len) {
        for (int cut = 0; cut < 4 && cut <= len; cut++) {
            try {
                StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes, 0, len - cut));
                return true;
            } catch (CharacterCodingException e) {
                if (len < PROBE) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Writes the stream to a new file under java.io.tmpdir/ierppreview, its name ending in
     * "_" + fileName, and returns its path.
     */
    public static String writeFileToDisk(InputStream in, String fileName) throws IOException {
        Path dir = new File(System.getProperty("java.io.tmpdir"), "ierppreview").toPath();
        Files.createDirectories(dir);
        Path file = Files.createTempFile(dir, "preview", "_" + new File(fileName).getName());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        return file.toString();
    }
}
