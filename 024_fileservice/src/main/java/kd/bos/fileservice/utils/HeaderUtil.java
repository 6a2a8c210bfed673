package kd.bos.fileservice.utils;

import org.apache.http.client.methods.HttpGet;

/**
 * Request headers passed on to the preview converter.
 */
public class HeaderUtil {

    public static void setHttpGet(HttpGet get, String userAgent) {
        if (userAgent != null) {
            get.setHeader("USER-AGENT", userAgent);
        }
    }
}
