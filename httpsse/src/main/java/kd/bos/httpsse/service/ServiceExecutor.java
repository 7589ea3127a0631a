/*
 * Checks that a name refers to a class implementing SSEService, gets an instance from
 * SSEServiceRepo and calls it with the JSON, returning its output iterator.
 */
package kd.bos.httpsse.service;

import kd.bos.httpsse.core.KIterator;
import kd.bos.httpsse.service.sync.SSEServiceRepo;

public class ServiceExecutor {

    public static KIterator<String> execute(String svcName, String json) {

        // Null, unknown or non-implementing names are rejected before any instance is made.
        if (svcName == null || !ClassRepo.isImplementedBy(svcName, SSEService.class)) {
            throw new IllegalArgumentException("serviceName is illegal");
        }

        SSEService svc = SSEServiceRepo.current().getOrCreate(svcName);

        return svc.call( json);
    }

}
