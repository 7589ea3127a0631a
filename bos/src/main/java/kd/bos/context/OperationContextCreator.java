package kd.bos.context;

import kd.bos.thread.ThreadTruck;

/**
 * The operation context of the current thread: the module whose work it runs. The first module
 * to ask keeps it until the thread's life cycle ends.
 */
public class OperationContextCreator {

    private static final String KEY = "operation.context.module";

    private OperationContextCreator() {
    }

    public static String getOrCreateForBos() {
        return getOrCreate("bos");
    }

    public static String getOrCreateForMq() {
        return getOrCreate("mq");
    }

    private static String getOrCreate(String module) {
        return ThreadTruck.getOrCreate(KEY, () -> module);
    }
}
