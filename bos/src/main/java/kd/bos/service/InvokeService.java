package kd.bos.service;

/**
 * Calls a registered service's method by name.
 */
public interface InvokeService {

    Object invoke(String serviceName, String methodName, Object... paras);

    /**
     * The JSON object's keys name the method's parameters.
     */
    Object invokeWithJson(String serviceName, String methodName, String jsonStr);
}
