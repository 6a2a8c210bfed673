package kd.bos.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON text from objects and back (Jackson). With ignoreUnknown, properties the class lacks are
 * skipped instead of failing.
 */
public class JSONUtils {
    private static final ObjectMapper strict = new ObjectMapper();
    private static final ObjectMapper lenient = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        return strict.writeValueAsString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return cast(json, type, false);
    }

    public static <T> T cast(String json, Class<T> type, boolean ignoreUnknown) throws IOException {
        return (ignoreUnknown ? lenient : strict).readValue(json, type);
    }

    /**
     * A generic type: cast(json, true, List.class, new Class[] {Alarm.class}) reads a list of
     * Alarm.
     */
    public static Object cast(String json, boolean ignoreUnknown, Class<?> type, Class<?>[] parameterTypes)
            throws IOException {
        ObjectMapper mapper = ignoreUnknown ? lenient : strict;
        JavaType javaType = mapper.getTypeFactory().constructParametricType(type, parameterTypes);
        return mapper.readValue(json, javaType);
    }
}
