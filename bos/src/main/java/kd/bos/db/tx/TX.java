package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The thread's transactions, innermost last. {@link #requiresNew()} opens a new transaction;
 * {@link #notSupported(String)} suspends the thread's transaction, so statements auto-commit until
 * its handle closes.
 */
public class TX {

    private static final Log log = LogFactory.getLog(TX.class);

    private static final ThreadLocal<Deque<TXHandle>> handles = ThreadLocal.withInitial(ArrayDeque::new);

    private static final ThreadLocal<Throwable> responseException = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle requiresNew() {
        return push(new TXHandle(false));
    }

    public static TXHandle notSupported(String name) {
        return push(new TXHandle(true));
    }

    /**
     * The thread's current transaction, or null when there is none or it is suspended.
     */
    public static TXHandle current() {
        TXHandle top = handles.get().peekLast();
        return top == null || top.isSuspension() ? null : top;
    }

    public static void setResponseException(Throwable e) {
        responseException.set(e);
    }

    public static Throwable getResponseException() {
        return responseException.get();
    }

    /**
     * Rolls back and reports every transaction still open on this thread.
     */
    public static void checkLeak() {
        Deque<TXHandle> open = handles.get();
        if (!open.isEmpty()) {
            log.error("transaction leak: " + open.size() + " transaction(s) left open on thread " + Thread.currentThread().getName());
            while (!open.isEmpty()) {
                TXHandle handle = open.peekLast();
                handle.markRollback();
                handle.close();
            }
        }
    }

    private static TXHandle push(TXHandle handle) {
        handles.get().addLast(handle);
        return handle;
    }

    static void remove(TXHandle handle) {
        handles.get().removeLastOccurrence(handle);
    }
}
