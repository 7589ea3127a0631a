/*
 * Resolves class names to Class objects and creates instances through no-argument constructors.
 * Resolved classes are cached in a static map shared by all repos, filled by isImplementedBy, and
 * in a map per repo, filled by getOrCreateType. getOrCreateType prefers the static entry, so a
 * name already checked with isImplementedBy is not loaded again. getOrCreate builds a new instance
 * on every call.
 */
package kd.bos.httpsse.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ClassRepo<T> implements Repo<T> {

    private final Log log = LogFactory.getLog(ClassRepo.class);

    public Map<String, Class<T>> classContainer;


    public ClassRepo() {
        classContainer = new ConcurrentHashMap<>();
    }

    /**
     * Entries are loaded without running static initializers.
     */
    private static final Map<String, Class<?>> staticClassContainer = new ConcurrentHashMap<>();

    /**
     * 判断是否是某类型的实现类
     */
    public static boolean isImplementedBy(String clazzName, Class<?> interfaceClazz) {

        try {

            // Any failure here, including an unknown name wrapped as RuntimeException, makes the
            // method return false.
            Class<?> clazz = getOrCreateClass(clazzName);

            // True when the class equals interfaceClazz or implements or extends it.
            return interfaceClazz.isAssignableFrom(clazz);

        } catch (Throwable th) {
        }

        return false;
    }

    private static Class<?> getOrCreateClass(String clazzName) {

        if (!staticClassContainer.containsKey(clazzName)) {
            try {
                // Passing false keeps the check from running the class's static initializers, and
                // ClassRepo's own loader is used.
                staticClassContainer.put(clazzName, Class.forName(clazzName, false, ClassRepo.class.getClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        return staticClassContainer.get(clazzName);
    }

    @Override
    public T getOrCreate(String clazzName) {
        Class<T> clazz = getOrCreateType(clazzName);

        try {
            // Fails, wrapped as RuntimeException, for abstract classes, interfaces or classes
            // without an accessible no-argument constructor.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Class<T> getOrCreateType(String clazzName) {

        if (staticClassContainer.containsKey(clazzName)) {
            // A static entry is copied into this repo's map on each call, so both maps hold the
            // same Class object.
            classContainer.put(clazzName, (Class<T>) staticClassContainer.get(clazzName));
        } else if (!classContainer.containsKey(clazzName)) {
            classContainer.put(clazzName, createServiceType(clazzName));
        }

        return classContainer.get(clazzName);
    }

    @SuppressWarnings({"unchecked"})
    private synchronized Class<T> createServiceType(String clazzName) {

        // Being synchronized, it re-checks so a caller that waited behind another for the same
        // name gets the class already stored.
        if (classContainer.containsKey(clazzName)) {
            return classContainer.get(clazzName);
        }

        try {
            // This single-argument form uses the caller's loader and runs static initializers.
            return (Class<T>) Class.forName(clazzName);
        } catch (ClassNotFoundException | ClassCastException e) {
            log.error(e);
            throw new RuntimeException("Create service type[" + clazzName + "] error!");
        }
    }
}
