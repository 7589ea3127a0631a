package kd.bos.service.invoke;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.manage.MServiceMetaManage;

import org.apache.commons.lang3.ClassUtils;

/**
 * The implementation instances of the defined services, one per service.
 */
public class MServiceFactory {

    private static final Map<String, Object> services = new ConcurrentHashMap<>();

    private MServiceFactory() {
    }

    public static Object getService(String serviceName) {
        return services.computeIfAbsent(serviceName, name -> {
            String implClass = MServiceMetaManage.getServiceDefine(name).getServiceImplClass();
            try {
                return Class.forName(implClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e, BosErrorCode.bOS, "cannot create service " + name + ": " + implClass);
            }
        });
    }

    /**
     * The public method of that name taking that many arguments.
     */
    public static Method findServiceMethod(Class<?> serviceClass, String methodName, int argCount) {
        for (Method method : serviceClass.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == argCount
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        throw new KDException(BosErrorCode.bOS, "not find method " + serviceClass.getName() + "." + methodName
                + " with " + argCount + " parameter(s)");
    }

    /**
     * Of the public methods of that name taking as many arguments (none for a null array), the one
     * whose parameters take their types, so that overloads with as many parameters are told apart.
     */
    public static Method findServiceMethod(Class<?> serviceClass, String methodName, Object[] args) {
        int argCount = args == null ? 0 : args.length;
        for (Method method : serviceClass.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == argCount
                    && !Modifier.isStatic(method.getModifiers())
                    && ClassUtils.isAssignable(ClassUtils.toClass(args), method.getParameterTypes(), true)) {
                return method;
            }
        }
        return findServiceMethod(serviceClass, methodName, argCount);
    }
}
