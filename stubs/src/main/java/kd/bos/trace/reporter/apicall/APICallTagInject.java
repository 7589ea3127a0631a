package kd.bos.trace.reporter.apicall;

/**
 * Stand-in for the tracing system's API call tags: tags nothing.
 */
public class APICallTagInject {

    private APICallTagInject() {
    }

    public static void setHttpTag(Object span, String remoteAddr, String localIp, String protocol, String action,
                                  String destAppId) {
    }
}
