package kd.bos.mservice.spi.define;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loadable class behind a Java type name: {@link #name()} is a name that Class.forName accepts.
 * Type arguments are dropped ("java.util.List&lt;java.lang.String&gt;" gives "java.util.List"), a
 * primitive gives its wrapper ("long" gives "java.lang.Long") and an array gives its binary name
 * ("int[]" gives "[I"). A name that is already loadable is kept.
 */
public final class JavaType {

    private static final Map<String, JavaType> TYPES = new ConcurrentHashMap<>();

    private static final String[][] PRIMITIVES = {
            {"boolean", "java.lang.Boolean", "Z"}, {"byte", "java.lang.Byte", "B"},
            {"char", "java.lang.Character", "C"}, {"short", "java.lang.Short", "S"},
            {"int", "java.lang.Integer", "I"}, {"long", "java.lang.Long", "J"},
            {"float", "java.lang.Float", "F"}, {"double", "java.lang.Double", "D"}};

    private final String name;

    private JavaType(String name) {
        this.name = name;
    }

    public static JavaType getType(String typeName) {
        return TYPES.computeIfAbsent(typeName, t -> new JavaType(toClassName(t)));
    }

    public String name() {
        return name;
    }

    private static String toClassName(String typeName) {
        String raw = typeName.trim();
        int dims = 0;
        while (raw.endsWith("[]")) {
            raw = raw.substring(0, raw.length() - 2).trim();
            dims++;
        }
        int generic = raw.indexOf('<');
        if (generic > 0) {
            raw = raw.substring(0, generic).trim();
        }
        for (String[] primitive : PRIMITIVES) {
            if (primitive[0].equals(raw)) {
                return dims == 0 ? primitive[1] : "[".repeat(dims) + primitive[2];
            }
        }
        return dims == 0 ? raw : "[".repeat(dims) + "L" + raw + ";";
    }
}
