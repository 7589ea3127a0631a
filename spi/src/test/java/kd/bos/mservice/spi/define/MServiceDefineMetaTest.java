/*
 * Checks that MServiceDefineMeta.of describes a service from the names of its interface and
 * implementation classes. The service name is prefixed with its group unless the group is "_sys",
 * and the package is that of the classes. Protocols and codecs come back without duplicates and in
 * sorted order. The methods listed are the implementation's public ones, with parameter types
 * recorded as loadable class names. A class that cannot be loaded gives null. The last test checks
 * that JavaType names load and map to themselves.
 */
package kd.bos.mservice.spi.define;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mservice.spi.define.MServiceDefineMeta.MethodDefine;
import kd.bos.mservice.spi.define.MServiceDefineMeta.ParamDefine;

import org.junit.jupiter.api.Test;

class MServiceDefineMetaTest {

    public interface Greeter {
        String greet(String name, long times);
    }

    /**
     * Besides the interface method, adds a greet overload, an array method and a package-private
     * method that must not be listed.
     */
    public static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name, long times) {
            return name;
        }

        public String greet(List<String> names) {
            return null;
        }

        public int[] count(String[] words) {
            return null;
        }

        void hidden() {
        }
    }

    @Test
    void describesTheServiceFromItsClasses() {
        // "http" is given twice, to check that duplicates are dropped.
        MServiceDefineMeta meta = MServiceDefineMeta.of("Greeter", "bos", Greeter.class.getName(), GreeterImpl.class.getName(),
                new String[]{"http", "dubbo", "http"}, new String[]{"json", "hessian"}, new String[]{"app"}, "desc");
        // The group "bos" becomes a prefix of the service name.
        assertEquals("bos.Greeter", meta.getServiceName());
        assertEquals("kd.bos.mservice.spi.define", meta.getPkg());
        // List.copyOf turns each collection into a list, so the comparison also checks the order.
        assertEquals(Arrays.asList("dubbo", "http"), List.copyOf(meta.getTransProtocolTypes()));
        assertEquals(Arrays.asList("hessian", "json"), List.copyOf(meta.getDataCodecs()));

        List<MethodDefine> methods = meta.getMethods();
        // The package-private hidden is not listed. count sorts before greet, and the
        // one-parameter greet comes before the two-parameter one.
        assertEquals(Arrays.asList("count", "greet", "greet"),
                methods.stream().map(MethodDefine::getServiceMethodName).collect(Collectors.toList()));
        // Index 2 is greet(String, long).
        List<ParamDefine> greet = methods.get(2).getServiceMethodParams();
        assertEquals(Arrays.asList("name", "times"), greet.stream().map(ParamDefine::getName).collect(Collectors.toList()));
        // the recorded types load with Class.forName
        assertEquals(Arrays.asList("java.lang.String", "java.lang.Long"),
                greet.stream().map(ParamDefine::getTypeStr).collect(Collectors.toList()));
        // The type argument of List<String> is dropped.
        assertEquals("java.util.List", methods.get(1).getServiceMethodParams().get(0).getTypeStr());
        // String[] is recorded as its binary array name.
        assertEquals("[Ljava.lang.String;", methods.get(0).getServiceMethodParams().get(0).getTypeStr());
        // The return type keeps its source form "int[]", unlike the parameter types.
        assertEquals("int[]", methods.get(0).getServiceMethodReturnObjectType());
    }

    @Test
    void systemGroupAndMissingClasses() {
        String[] none = new String[0];
        // The "_sys" group leaves the name unprefixed.
        assertEquals("Greeter", MServiceDefineMeta.of("Greeter", "_sys", Greeter.class.getName(), GreeterImpl.class.getName(),
                none, none, none, null).getServiceName());
        // A missing interface or implementation class gives null rather than an exception.
        assertNull(MServiceDefineMeta.of("Greeter", null, "no.such.Api", GreeterImpl.class.getName(), none, none, none, null));
        assertNull(MServiceDefineMeta.of("Greeter", null, Greeter.class.getName(), "no.such.Impl", none, none, none, null));
    }

    @Test
    void javaTypeNamesLoad() throws Exception {
        // Covers a primitive, a two-dimensional primitive array, nested generics, an object array
        // and a plain class.
        for (String type : new String[]{"int", "double[][]", "java.util.Map<java.lang.String, java.util.List<java.lang.Long>>",
                "java.lang.String[]", "java.lang.Long"}) {
            String name = JavaType.getType(type).name();
            // Converting a name that has already been converted keeps it. For example, "[[D" has
            // no trailing "[]", no '<' and matches no primitive, so toClassName returns it as it
            // is.
            assertEquals(name, JavaType.getType(name).name());
            // Class.forName throws for a name that does not load, which would fail the test.
            Class.forName(name);
        }
        // "int" gives its wrapper class. "double[][]" loses two "[]" suffixes and becomes two '['
        // followed by the primitive code D.
        assertArrayEquals(new String[]{"java.lang.Integer", "[[D"},
                new String[]{JavaType.getType("int").name(), JavaType.getType("double[][]").name()});
    }
}
