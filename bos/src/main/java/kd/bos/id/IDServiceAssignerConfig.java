package kd.bos.id;

/**
 * The ID service's worker assignment settings.
 */
public class IDServiceAssignerConfig {

    /**
     * How far, in milliseconds, the clock may run back; a worker lock is waited for half of it.
     */
    public long getTolerantClockBackTimestamp() {
        return Long.getLong("IDService.assigner.tolerantClockBackTimestamp", 10000L);
    }

    public int getMaxWorkerCount() {
        return Integer.getInteger("IDService.assigner.maxWorkerCount", 1024);
    }

    public int getIntIdMinValue() {
        return Integer.getInteger("IDService.assigner.intIdMinValue", 1000);
    }
}
