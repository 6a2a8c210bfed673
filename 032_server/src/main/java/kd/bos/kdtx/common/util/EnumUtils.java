package kd.bos.kdtx.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.kdtx.common.constant.Status;

/**
 * Status lists as SQL text.
 */
public class EnumUtils {

    /**
     * The codes joined by commas, e.g. "1,6,3" for an IN ( ... ) list.
     */
    public static String toString(Status[] statuses) {
        return Arrays.stream(statuses).map(s -> Integer.toString(s.getCode())).collect(Collectors.joining(","));
    }
}
