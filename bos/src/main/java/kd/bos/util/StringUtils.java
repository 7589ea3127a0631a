/*
 * Emptiness checks that accept null: null and "" count as empty, while a string of spaces does
 * not.
 */
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
