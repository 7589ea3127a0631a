/*
 * Resolves the resource names declared on a reflected method through ReleaseResource and
 * ReleaseResources annotations, caching each result per Method in a shared concurrent map. A
 * method with neither annotation inherits the merged lists of same-signature methods on its class
 * chain's interfaces. Those lookups go back through getResources, so they are cached too.
 */
package kd.sdk.lifecycle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReleaseResourceUtil {

	private ReleaseResourceUtil() {
	}

	private static final Map<Method, List<String>> resourcesMap = new ConcurrentHashMap<>();

	public static List<String> getResources(Method method) {
		List<String> list = resourcesMap.get(method);
		if (list == null) {
			synchronized (method) {
				// The map is checked again under the lock so a thread that waited does not
				// recompute an entry another thread just stored.
				if ((list = resourcesMap.get(method)) == null) {
					list = getResources0(method);
					resourcesMap.put(method, list);
				}
			}
		}
		return list;
	}

	private static List<String> getResources0(Method method) {
		ReleaseResource r = method.getAnnotation(ReleaseResource.class);
		ReleaseResources l = method.getAnnotation(ReleaseResources.class);
		if (r == null && l == null) {
			List<Class<?>> interfaces = new ArrayList<>(4);
			collectAllInterfaces(method.getDeclaringClass(), interfaces);
			if (interfaces.isEmpty()) {
				return Collections.emptyList();
			}
			List<String> ret = new ArrayList<>(4);
			for (Class<?> cls : interfaces) {
				try {
					// Returns no match when the interface has no such method, and that interface
					// is skipped.
					Method m = cls.getDeclaredMethod(method.getName(), method.getParameterTypes());
					List<String> list = getResources(m);
					if (!list.isEmpty()) {
						if (ret.isEmpty()) {
							ret.addAll(list);
						} else {
							for (String res : list) {
								if (!ret.contains(res)) {
									ret.add(res);
								}
							}
						}
					}
				} catch (NoSuchMethodException e) {
					// interface does not declare this method
				}
			}
			return Collections.unmodifiableList(ret);
		}
		// Annotations on the method itself override any inherited from interfaces. For example,
		// r="a" and l={"a","b"} give ["a","b"].
		List<String> ret = new ArrayList<>(4);
		if (r != null) {
			ret.add(r.value());
		}
		if (l != null) {
			for (ReleaseResource item : l.value()) {
				String v = item.value();
				if (!ret.contains(v)) {
					ret.add(v);
				}
			}
		}
		return Collections.unmodifiableList(ret);
	}

	/**
	 * Interfaces are gathered from the class and then each superclass, keeping the first
	 * occurrence.
	 */
	private static void collectAllInterfaces(Class<?> clazz, List<Class<?>> interfaces) {
		for (Class<?> cls : clazz.getInterfaces()) {
			if (!interfaces.contains(cls)) {
				interfaces.add(cls);
			}
		}
		if (clazz.getSuperclass() != null) {
			collectAllInterfaces(clazz.getSuperclass(), interfaces);
		}
	}
}
