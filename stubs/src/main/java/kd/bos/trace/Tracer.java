package kd.bos.trace;

/**
 * Stand-in for the tracing system: nothing is traced, so there is no current span.
 */
public class Tracer {

    private Tracer() {
    }

    public static TraceSpan getCurrentSpan() {
        return null;
    }
}
