package kd.bos.armor.core;

/**
 * Stand-in for the flow-control system's exception tracer: counts nothing.
 */
public class Tracer {

    private Tracer() {
    }

    public static void trace(Throwable e) {
    }
}
