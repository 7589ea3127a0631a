/*
 * Reads every classpath resource actionconfig.properties once, when the class is first used, into
 * a map from URL package to class name, then turns a package and action into an Invoker by
 * reflection. Built invokers are cached under the key "package/action", and a failed reflective
 * lookup is remembered under the same key so getActionException can report it on later requests.
 * An Invoker takes the request and response from ApiRequestContext at call time, so that thread
 * state must be set before invoke runs.
 */
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;

/**
 * The action packages: every classpath resource actionconfig.properties maps a URL package to its
 * action class ({@code form=com.example.FormActions}), so a deployment adds its own file. The
 * action "save" of a package is the class's public method
 * {@code save(HttpServletRequest, HttpServletResponse)}, called on a new instance per request.
 */
public class ActionConfig {

    private static final String CONFIG = "actionconfig.properties";

    /**
     * Filled during class initialisation, so an unreadable resource makes the class itself fail to
     * load.
     */
    private static final Map<String, String> packages = load();

    private static final Map<String, Invoker> invokers = new ConcurrentHashMap<>();

    /**
     * Holds the toString of the ReflectiveOperationException, for example a NoSuchMethodException
     * for a missing action method.
     */
    private static final Map<String, String> lookupFailures = new ConcurrentHashMap<>();

    private ActionConfig() {
    }

    public static boolean containsPackage(String packageName) {
        return packages.containsKey(packageName);
    }

    /**
     * The failure of an earlier lookup of this action, else null.
     */
    public static String getActionException(String packageName, String action) {
        return lookupFailures.get(packageName + "/" + action);
    }

    public static Invoker lookupActionInvoker(String packageName, String action) throws ReflectiveOperationException {
        String key = packageName + "/" + action;
        Invoker invoker = invokers.get(key);
        if (invoker != null) {
            return invoker;
        }
        try {
            // An unknown package gives a null class name here, so callers check containsPackage
            // first.
            Class<?> actionClass = Class.forName(packages.get(packageName));
            Method method = actionClass.getMethod(action, HttpServletRequest.class, HttpServletResponse.class);
            // A fresh instance is made through the public no-argument constructor on every call,
            // so action classes need one and keep no state between requests.
            invoker = () -> {
                try {
                    method.invoke(actionClass.getDeclaredConstructor().newInstance(),
                            ApiRequestContext.getRequest(), ApiRequestContext.getResponse());
                } catch (InvocationTargetException e) {
                    // Unwraps the action's own exception, so a thrown
                    // IllegalStateException("boom") reaches the caller as itself; an Error cause
                    // stays wrapped.
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw e;
                }
            };
            // Two threads missing the cache at once may each build an invoker; the last put wins
            // and both behave alike.
            invokers.put(key, invoker);
            return invoker;
        } catch (ReflectiveOperationException e) {
            lookupFailures.put(key, e.toString());
            throw e;
        }
    }

    private static Map<String, String> load() {
        Map<String, String> map = new ConcurrentHashMap<>();
        try {
            for (URL url : Collections.list(ActionConfig.class.getClassLoader().getResources(CONFIG))) {
                Properties properties = new Properties();
                try (InputStream in = url.openStream()) {
                    properties.load(in);
                }
                // When two resources name the same package, the one read later wins; values are
                // trimmed, keys are not.
                properties.stringPropertyNames().forEach(name -> map.put(name, properties.getProperty(name).trim()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return map;
    }
}
