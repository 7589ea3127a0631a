/*
 * Looks up a class by name, or an instance of it, with creation and caching left to the
 * implementation.
 */
package kd.bos.httpsse.service;

public interface Repo<T> {

    T getOrCreate(String clazzName);

    Class<T> getOrCreateType(String clazzName);
}
