/*
 * Builds the error map that preview calls return instead of a result. Its keys and status value
 * are PreviewParams names, and a null description stays null in the HashMap.
 */
package kd.bos.fileservice.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.fileservice.enums.PreviewParams;

/**
 * Error results of the previews.
 */
public class ExceptionUtil {

    /**
     * {status: error, description: the message}
     */
    public static Map<String, Object> setErrorInfo(String description) {
        Map<String, Object> result = new HashMap<>();
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
        result.put(PreviewParams.DESCRIPTION.getEnumName(), description);
        return result;
    }
}
