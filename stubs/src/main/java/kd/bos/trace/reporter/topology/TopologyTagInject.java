package kd.bos.trace.reporter.topology;

/**
 * Stand-in for the tracing system's topology tags: tags nothing.
 */
public class TopologyTagInject {

    private TopologyTagInject() {
    }

    public static void setWebTag(Object span, String client, String destAppId) {
    }

    public static String getClient(String client) {
        return client;
    }
}
