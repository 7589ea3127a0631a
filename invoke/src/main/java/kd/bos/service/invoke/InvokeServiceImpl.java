/*
 * Invokes a named microservice method by reflection, either with ready argument values or with a
 * JSON object of named arguments. The JSON path parses the text into a map and takes the overloads
 * of that method name from the service metadata. It converts each map entry to its declared
 * parameter type: the wrapper's valueOf for primitives, and an instance check or a Jackson
 * conversion for other types. It then looks up the method and calls it with the converted values.
 * Both paths unwrap a reflective InvocationTargetException and log the failure, then rethrow a
 * KDException as it is or wrap any other throwable in one.
 */
package kd.bos.service.invoke;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.manage.MServiceMetaManage;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineMeta.MethodDefine;
import kd.bos.mservice.spi.define.MServiceDefineMeta.ParamDefine;
import kd.bos.service.InvokeService;
import kd.bos.util.JSONUtils;

/**
 * <b>InvokeService实现类。</b>
 */
public class InvokeServiceImpl implements InvokeService {

    private static final Log log = LogFactory.getLog(InvokeServiceImpl.class);

    @Override
    public Object invoke(String serviceName, String methodName, Object... paras) {
        try {
            Object serviceObject = MServiceFactory.getService(serviceName);
            // The method is found by name and argument count only, and a null varargs array counts
            // as zero arguments.
            Method method = MServiceFactory.findServiceMethod(serviceObject.getClass(), methodName,
                    paras == null ? 0 : paras.length);

            return method.invoke(serviceObject, paras);
        } catch (Throwable e) {
            // Unwrapping means the exception thrown inside the service method is the one logged
            // and rethrown, not the reflection wrapper; every other throwable, Errors included,
            // takes the same path.
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getTargetException();
            }
            log.error("InvokeService.invoke: " + serviceName + "." + methodName + ",parameters: " + paras, e);
            // A KDException keeps its own error code; anything else is wrapped under the generic
            // bOS code.
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new KDException(BosErrorCode.bOS, new Object[]{e});
        }
    }

    @Override
    public Object invokeWithJson(String serviceName, String methodName, String jsonStr) {
        try {
            // Arguments are converted before the service is fetched, so an undeclared method name
            // or an unconvertible value fails here.
            Object[] parameters = parseJsonParam(serviceName, methodName, jsonStr);
            Object serviceObject = MServiceFactory.getService(serviceName);
            // This lookup gets the converted values instead of a count, and it does not use the
            // MethodDefine that produced them.
            Method method = MServiceFactory.findServiceMethod(serviceObject.getClass(), methodName, parameters);
            return method.invoke(serviceObject, parameters);
        } catch (Throwable e) {
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getTargetException();
            }
            log.error("InvokeService.invokeJsonData: " + serviceName + "." + methodName + ",parameters: " + jsonStr, e);
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new KDException(e, BosErrorCode.bOS);
        }
    }

    /**
     * A null jsonStr gives a null map, and getObjectParameters then returns a null argument array.
     */
    private Object[] parseJsonParam(String serviceName, String methodName, String jsonStr) throws IOException {
        Map<String, Object> parameterMap;
        if (null == jsonStr) {
            parameterMap = null;
        } else {
            parameterMap = JSONUtils.cast(jsonStr, HashMap.class);
        }
        return getObjectParameters(serviceName, methodName, parameterMap, jsonStr);
    }

    /**
     * 简化逻辑，jsonStr解析为Map<String,Object>，对于基本类型直接转换；对于非基本类型先从Map中取对象，再使用Jackson转化。
     */
    private Object[] getObjectParameters(String serviceName, String methodName, Map<String, Object> parameterMap,
                                         String jsonStr) {
        // Null here means no JSON was given; the caller passes the null array straight to the
        // lookup and the call.
        if (parameterMap == null) {
            return null;
        }
        // Each define fills one slot per declared parameter; an absent key leaves null and an
        // extra key is not used.
        int paramSize = parameterMap.size();

        List<MethodDefine> theSameMethodDefineList = new ArrayList<>(1);
        // Overloads come from the service metadata, not from the service class; if no declared
        // method has this name, the not-found error below is thrown.
        MServiceDefineMeta serviceDef = MServiceMetaManage.getServiceDefine(serviceName);
        List<MethodDefine> methodDefineList = serviceDef.getMethods();
        for (MethodDefine methodDefine : methodDefineList) {
            if (methodDefine.getServiceMethodName().equals(methodName)) {
                theSameMethodDefineList.add(methodDefine);
            }
        }
        if (theSameMethodDefineList.size() == 0) {
            log.error("InvokeService.invokeJsonData not find method {}.{}", serviceName, methodName);
            throw new KDException(new ErrorCode("###", "not find method %s.%s"), serviceName, methodName);
        }

        // The overloads are tried in turn, those taking as many parameters as the payload has keys
        // first; the first whose parameters all convert gives the values, else the first
        // overload's error is thrown.
        theSameMethodDefineList.sort(Comparator.comparing(define -> define.getServiceMethodParams().size() != paramSize));
        KDException mismatch = null;
        for (MethodDefine methodDefine : theSameMethodDefineList) {
            List<ParamDefine> paramDefines = methodDefine.getServiceMethodParams();
            // Each overload gets a fresh array, so a half-filled attempt never carries into the
            // next one.
            Object[] params = new Object[paramDefines.size()];
            try {
                for (int i = 0; i < paramDefines.size(); i++) {
                    ParamDefine paramDefine = paramDefines.get(i);
                    // A missing key gives null, which convertToPrimitive rejects for a primitive
                    // parameter, failing this overload.
                    Object object = parameterMap.get(paramDefine.getName());
                    String typeStr = paramDefine.getTypeStr();

                    if (paramDefine.isPrimitive()) {
                        params[i] = convertToPrimitive(object, typeStr);
                    } else {
                        Class<?> targetClass;
                        try {
                            // typeStr must be a binary class name that this class's loader can
                            // resolve. An unresolvable name fails this overload.
                            targetClass = Class.forName(typeStr);
                        } catch (ClassNotFoundException e) {
                            log.error("InvokeService.invokeJsonData class {} not find", typeStr);
                            throw new KDException(new ErrorCode("###", "class %s not find"), typeStr);
                        }
                        // A value already of the declared type, such as a String for a String
                        // parameter, is passed as is; a map parsed from a nested JSON object goes
                        // to the Jackson branch when the parameter is a bean class.
                        if (targetClass.isInstance(object)) {
                            // 类型和对象实例都一致
                            params[i] = object;
                        } else {
                            // 类型不一致时使用Jackson转换
                            try {
                                params[i] = MserviceJacksonSerialize.convertValue(object, targetClass);
                            } catch (Exception e) {
                                // Every conversion failure becomes a KDException, so the catch
                                // below moves on to the next overload.
                                log.error("Parameter type mismatch,The parameters provided are {},The actual parameter type are {}",
                                        jsonStr, typeStr);
                                throw new KDException(e, new ErrorCode("###",
                                                "Parameter type mismatch,The parameters provided are %s,The actual parameter are %s"),
                                        jsonStr, typeStr);
                            }
                        }
                    }
                }
                return params;
            } catch (KDException e) {
                // Only the first failure is kept; because of the sort, that is the failure of an
                // overload whose parameter count matched the keys, if any did.
                if (mismatch == null) {
                    mismatch = e;
                }
            }
        }
        // Reaching this line means every overload threw a KDException, so mismatch is set; any
        // other exception leaves the loop at once and reaches the caller's catch.
        throw mismatch;
    }

    /**
     * Gives the boxed value for a primitive parameter; Method.invoke unboxes it when the service
     * method is called.
     */
    private Object convertToPrimitive(Object value, String typeName) {
        if (value == null) {
            throw new KDException(new ErrorCode("###", "InvokeService.convertToPrimitive no value for the %s parameter"),
                    typeName);
        }
        // A value the JSON parser already produced as a number, boolean or character is returned
        // unchanged; everything else goes on to the per-type conversion below.
        if (isPrimitiveOrWrapper(value.getClass())) {
            return value;
        }
        try {
            Class<?> toType = null;
            switch (typeName) {
                case "int":
                    toType = Integer.class;
                    break;
                case "long":
                    toType = Long.class;
                    break;
                case "float":
                    toType = Float.class;
                    break;
                case "double":
                    toType = Double.class;
                    break;
                case "byte":
                    toType = Byte.class;
                    break;
                case "short":
                    toType = Short.class;
                    break;
                case "char":
                    // Character has no valueOf(String): a one-character string is that character.
                    if (value.toString().length() == 1) {
                        return value.toString().charAt(0);
                    }
                    toType = Character.class;
                    break;
                case "boolean":
                    toType = Boolean.class;
                    break;
                default:
                    // An unknown type name gives null, not an error.
                    return null;
            }
            // The value is passed to the wrapper's valueOf(String), so "42" for int gives Integer
            // 42. Character has no valueOf(String), so a "char" value of other than one character
            // ends in the error path.
            Method valueOfMethod = toType.getMethod("valueOf", String.class);
            // For "int" and "4x", valueOf throws; the exception arrives wrapped in
            // InvocationTargetException and ends in the KDException below. Boolean.valueOf never
            // throws, so any text other than "true" in any letter case gives false.
            return valueOfMethod.invoke(null, value);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.error("InvokeService.convertToPrimitive value {} Cannot convert to {}", value, typeName);
            throw new KDException(new ErrorCode("###", "InvokeService.convertToPrimitive value {} Cannot convert to {}"),
                    value, typeName);
        }
    }

    /**
     * True for primitive classes and for any class a wrapper can be assigned to, which covers the
     * eight wrappers and supertypes such as Number.
     */
    private boolean isPrimitiveOrWrapper(Class<?> type) {
        if (type.isPrimitive()) {
            return true;
        }
        return type.isAssignableFrom(Integer.class) || type.isAssignableFrom(Long.class)
                || type.isAssignableFrom(Float.class) || type.isAssignableFrom(Double.class)
                || type.isAssignableFrom(Byte.class) || type.isAssignableFrom(Short.class)
                || type.isAssignableFrom(Character.class) || type.isAssignableFrom(Boolean.class);
    }
}
