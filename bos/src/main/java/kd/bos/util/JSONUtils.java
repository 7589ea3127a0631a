/*
 * Reads JSON text into a typed object through one shared Jackson mapper.
 */
package kd.bos.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSONUtils {

    /**
     * Unknown JSON fields are skipped instead of failing the read.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSONUtils() {
    }

    /**
     * Malformed JSON or a type mismatch comes out as an IOException.
     */
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return mapper.readValue(json, clazz);
    }
}
