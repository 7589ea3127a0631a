/*
 * Process-wide singleton that hands out publishers by class name, one shared instance per name,
 * through an InstanceRepo. Because that one instance serves every request for the name, its pub
 * may run for several requests at once.
 */
package kd.bos.httpsse.service.rx;

import kd.bos.httpsse.service.ClassRepo;
import kd.bos.httpsse.service.InstanceRepo;

public class PublisherRepo {

    static final PublisherRepo current = new PublisherRepo();

    private PublisherRepo() {
    }

    public static PublisherRepo current() {
        return current;
    }

    InstanceRepo<SSEPublisher<String>> instanceRepo = new InstanceRepo<>();

    public SSEPublisher<String> getOrCreate(String publisherName) {
        // Null, unknown or non-implementing names fail here before any instance is made.
        if (publisherName == null || !ClassRepo.isImplementedBy(publisherName, SSEPublisher.class)) {
            throw new IllegalArgumentException("publisherName is illegal");
        }
        return instanceRepo.getOrCreate(publisherName);
    }
}
