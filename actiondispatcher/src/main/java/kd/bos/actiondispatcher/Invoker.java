package kd.bos.actiondispatcher;

/**
 * Runs one action for the current request.
 */
public interface Invoker {

    void invoke() throws Exception;
}
