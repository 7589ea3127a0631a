/*
 * Keeps one instance per class name on top of ClassRepo, so repeated getOrCreate calls with a name
 * return the same object, built on the first request by the parent's no-argument construction.
 */
package kd.bos.httpsse.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 注意此类每次去取实例时，并没有删除继承类的static Map中的数据，
 * 即，取实例不会释放类型资源，不会将类型释放。
 */
public class InstanceRepo<T> extends ClassRepo<T> {

    public Map<String, T> serviceInstanceContainer;

    public InstanceRepo() {
        serviceInstanceContainer = new ConcurrentHashMap<>();
    }

    @Override
    public T getOrCreate(String clazzName) {
        if (!serviceInstanceContainer.containsKey(clazzName)) {
            serviceInstanceContainer.put(clazzName, super.getOrCreate(clazzName));
        }
        return serviceInstanceContainer.get(clazzName);
    }

}
