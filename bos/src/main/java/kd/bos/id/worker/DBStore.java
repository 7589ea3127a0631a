package kd.bos.id.worker;

import kd.bos.id.IDServiceAssignerConfig;

/**
 * Keeps the ID service's worker ids, their check times and its integer counters.
 */
public interface DBStore {

    boolean initTable();

    int insertWorkerIdAndGet(IDServiceAssignerConfig idServiceAssignerConfig, String instanceInfo, long invalidTimeout);

    String getWorkerIdAssignedTime(int workerId);

    void setWorkerIdAssignTime(int workerId, String lastCheckTimestamp);

    int getThenIncrement(IDServiceAssignerConfig idServiceAssignerConfig, String lockPath, String valuePath, int count);

    void cleanInvalidWorker(IDServiceAssignerConfig idServiceAssignerConfig, long invalidTimeout);
}
