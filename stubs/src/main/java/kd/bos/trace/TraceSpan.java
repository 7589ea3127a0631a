package kd.bos.trace;

/**
 * Stand-in for the tracing system's span.
 */
public interface TraceSpan {

    Object getInnerSpan();
}
