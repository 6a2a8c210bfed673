package kd.bos.fileservice.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Query parameters of a conversion request.
 */
public class ParameterUtil {

    /**
     * Appends id, filename, ext and download_url (already encoded) to the uri. The id is the md5 of
     * the download url, so one file keeps one preview id. Returns {uri, id}.
     */
    public static Map<String, Object> concatUrl(StringBuilder uri, String fileName, String ext, String downloadUrl)
            throws UnsupportedEncodingException {
        String id = DigestUtils.md5Hex(URLDecoder.decode(downloadUrl, StandardCharsets.UTF_8.name()));
        uri.append("id=").append(id)
                .append("&filename=").append(URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()))
                .append("&ext=").append(ext)
                .append("&download_url=").append(downloadUrl);
        Map<String, Object> result = new HashMap<>();
        result.put("uri", uri);
        result.put("id", id);
        return result;
    }
}
