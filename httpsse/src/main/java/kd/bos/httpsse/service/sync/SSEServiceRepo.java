package kd.bos.httpsse.service.sync;

import kd.bos.httpsse.core.SSEConfig;
import kd.bos.httpsse.service.ClassRepo;
import kd.bos.httpsse.service.InstanceRepo;
import kd.bos.httpsse.service.Repo;
import kd.bos.httpsse.service.SSEService;

/**
 * The SSE services by class name: one shared instance per name, or a new one per call when
 * bos.sse.server.singeltonservice is false.
 */
public class SSEServiceRepo {

    private static final SSEServiceRepo current = new SSEServiceRepo();

    private final Repo<SSEService> instanceRepo = new InstanceRepo<>();

    private final Repo<SSEService> classRepo = new ClassRepo<>();

    private SSEServiceRepo() {
    }

    public static SSEServiceRepo current() {
        return current;
    }

    public SSEService getOrCreate(String serviceName) {
        return (SSEConfig.current().getSingletonService() ? instanceRepo : classRepo).getOrCreate(serviceName);
    }
}
