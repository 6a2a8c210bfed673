/*
 * Turns JSON text into objects of a given class through one shared, preconfigured Jackson
 * ObjectMapper. A configured ObjectMapper can be shared across threads for reading.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads JSON text into objects.
 */
public final class SerializationUtils {

    /**
     * Fields in the JSON that have no match in the target class are ignored instead of failing the
     * whole read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            // Jackson's checked IOException becomes an unchecked exception that names the target
            // type.
            throw new IllegalArgumentException("invalid JSON for " + type.getName() + ": " + e.getMessage(), e);
        }
    }
}
