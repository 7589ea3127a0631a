/*
 * Checks ReleaseResourceUtil.getResources. A method's own annotations win, and a method without
 * any gives an empty list. Annotations from interfaces are merged with duplicates dropped, in the
 * order the interfaces are first met: those a class names itself come before those reached through
 * its superclass. The returned list cannot be changed.
 */
package kd.sdk.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ReleaseResourceUtilTest {

    interface Base {
        /**
         * Two annotations on one method, stored in the ReleaseResources container.
         */
        @ReleaseResource("a")
        @ReleaseResource("b")
        void close();
    }

    interface Sub extends Base {
        /**
         * Sub redeclares close with no annotation, yet Parent still gets "a" and "b", so the
         * lookup goes on to Base.
         */
        @Override
        void close();
    }

    interface Other {
        /**
         * "b" is also on Base, so the merged list for Child shows it only once.
         */
        @ReleaseResource("b")
        @ReleaseResource("c")
        void close();
    }

    static class Parent implements Sub {
        @Override
        public void close() {
        }
    }

    static class Child extends Parent implements Other {
        @Override
        public void close() {
        }

        @ReleaseResource("own")
        public void own() {
        }

        public void none() {
        }
    }

    @Test
    void ownAnnotationWins() throws Exception {
        // An annotation on the method itself is the whole answer; no interface is consulted.
        assertEquals(Collections.singletonList("own"), ReleaseResourceUtil.getResources(Child.class.getMethod("own")));
        assertEquals(Collections.emptyList(), ReleaseResourceUtil.getResources(Child.class.getMethod("none")));
    }

    @Test
    void interfacesAreMergedInFirstSeenOrder() throws Exception {
        Method close = Child.class.getMethod("close");
        // Other is named by Child itself, Sub (and through it Base) by Parent
        assertEquals(Arrays.asList("b", "c", "a"), ReleaseResourceUtil.getResources(close));
        // Parent names only Sub, so it sees Base's two resources in their declared order.
        assertEquals(Arrays.asList("a", "b"), ReleaseResourceUtil.getResources(Parent.class.getMethod("close")));
        // The result rejects add.
        assertThrows(UnsupportedOperationException.class, () -> ReleaseResourceUtil.getResources(close).add("x"));
    }
}
