/*
 * Describes a service method parameter as a tree of MServiceDefineMeta.ParamDefine nodes built by
 * reflection. Each node carries a name, a nesting level, full and simple type strings, a random
 * example value, a multi-value flag, an array depth, and children for map keys and values or for
 * POJO fields. parseParam enters getPostParam, which dispatches on the kind of Type and recurses
 * through getParamDefineByClass, getParamDefineByMap and parseClassParam. Arrays and collections
 * reuse their element's node and raise its array level, while fields go one level deeper until
 * customLevel is passed. Type variables and other unsupported types are logged and rejected with
 * IllegalArgumentException.
 */
package kd.bos.mservice.spi.define;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;

/**
 * Holds only static members and shared static configuration.
 */
public class MServiceParameterParser {

    /**
     * The single discoverer instance is shared by every call to getParameterNames.
     */
    private final static ParameterNameDiscoverer NAME_DISCOVERER = new DefaultParameterNameDiscoverer();
    private final static Log log = LogFactory.getLog(MServiceParameterParser.class);
    /**
     * Deepest field level that parseClassParam expands, read once from the system property
     * mservice.parameter.parser.level at class load, with a default of 3. With 3, a top-level POJO
     * lists fields at levels 1, 2 and 3, and a POJO found at level 3 gets no children. This cap
     * also stops self-referencing classes from recursing without end.
     */
    private static int customLevel = Integer.getInteger("mservice.parameter.parser.level", 3);

    /**
     * Classes that parseClassParam leaves without children. Besides String, primitives and their
     * wrappers, the set holds Set and Object, so a List<Object> element or an Object field stays a
     * leaf. BigDecimal, BigInteger and Date are kept as leaves earlier, by isBasicType.
     */
    private static final Set<Class<?>> BASE_TYPES = new HashSet<>(Arrays.asList(
            String.class,
            Set.class,
            Integer.class,
            int.class,
            Long.class,
            long.class,
            Double.class,
            double.class,
            Float.class,
            float.class,
            Short.class,
            short.class,
            Byte.class,
            byte.class,
            Character.class,
            char.class,
            Boolean.class,
            boolean.class,
            Object.class
    ));

    /**
     * Returns the method's parameter names in declaration order, or whatever the Spring discoverer
     * yields when it cannot resolve them (it may be null). Callers must handle that case before
     * pairing names with parameters.
     */
    public static String[] getParameterNames(Method method) {
        return NAME_DISCOVERER.getParameterNames(method);
    }

    /**
     * Describes a bare type, using its simple type name as the node name and starting at level 0
     * with no array depth.
     */
    public static MServiceDefineMeta.ParamDefine parseParam(Type type) {
        return getPostParam(getTypeName(type, false), 0, type, 0);
    }

    /**
     * post 当前参数，如果 get ，直接获取 type 代码部分
     */
    public static MServiceDefineMeta.ParamDefine parseParam(String paramName, Parameter parameter) {
        // Defaults to the post form, which expands the full nested structure.
        return parseParam(paramName, parameter, "post");
    }

    /**
     * post 当前参数，如果 get ，直接获取 type 代码部分
     */
    public static MServiceDefineMeta.ParamDefine parseParam(String paramName, Parameter parameter, String httpMethod) {
        Type type = parameter.getParameterizedType();
        MServiceDefineMeta.ParamDefine paramDefine;
        // A get parameter is described flatly by its raw class's simple name and its simple
        // generic type name, so List<String> gives List and List<String>. Only the post path
        // builds children, examples and array depth.
        if ("get".equals(httpMethod)) {
            paramDefine = new MServiceDefineMeta.ParamDefine(parameter.getType().getSimpleName(), getTypeName(type));
        } else {
            paramDefine = getPostParam(paramName, 0, type, 0);
        }
        return paramDefine;
    }

    /**
     * post 参数请求
     */
    private static MServiceDefineMeta.ParamDefine getPostParam(String varName, int level, Type type, int arrLevel) {
        // Within a parameterized type, only collections, maps and Class<...> are handled. Any
        // other, such as Optional<String>, falls through to the error at the end.
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type[] typeArguments = parameterizedType.getActualTypeArguments();

            // 特殊处理集合或数组
            // Post 支持 基础类型集合、基础类型数组，弱类型(和post时保持类型一致)
            if (isCollection(parameterizedType)) {//集合
                //判断是不是基础类型，只支持基础类型和基础类型数组
                if (isPostBasicCollection(parameterizedType)) {
                    // List<String> or List<int[]> becomes a leaf node whose example is a
                    // one-element list and which has no children.
                    return getParamDefine(varName, level, type);
                }
                //只支持单个泛型参数
                if (typeArguments.length > 1) {
                    log.error("Collection-> Generic parameters with the name: " + varName + " and type: " + type.getTypeName() + " are not supported");
                    throw new IllegalArgumentException("Collection-> Generic parameters with the name: " + varName + " and type: " + type.getTypeName() + " are not supported");
                }
                //没有泛型参数, 弱类型
                if (typeArguments.length == 0) {
                    return getParamDefine(varName, level, type);
                }
                Type typeArgument = typeArguments[0];
                if (typeArgument instanceof WildcardType) {
                    //这种类型不支持 ? extend XXX 非继承类
                    return getParamDefine(varName, level, type);
                }
                //直接是字节码,普通类,基础类
                if (typeArgument instanceof Class) {
                    Class<?> cls = (Class<?>) typeArgument;
                    //数组暂时当做集合处理
                    if (isArray(typeArgument)) {
                        // For an element that is itself an array class, such as List<Foo[]>, the
                        // list adds one level here and getParamDefineByClass adds another for
                        // Foo[]. Foo's node therefore ends with array level 2, and the list's type
                        // name and multi-value flag then replace the element's.
                        arrLevel++;
                        MServiceDefineMeta.ParamDefine param = getParamDefineByClass(varName, level, cls, arrLevel);
                        return getParamDefineByType(param, type);
                    }
                    // The element class is expanded one level below the collection's own node. For
                    // example, List<Foo> at level 0 yields Foo's fields at level 1 under a node
                    // with array level 1. A Map element such as List<HashMap> gets Object key and
                    // value children instead.
                    MServiceDefineMeta.ParamDefine param = getParamDefine(varName, level, type);
                    parseClassParam(param, (Class<?>) typeArgument, level + 1);
                    //Collection 标识为 数组
                    arrLevel++;
                    param.setArrayLevel(arrLevel);
                    return param;
                }
                //嵌套集合 ，递归
                if (typeArgument instanceof ParameterizedType) {
                    //Collection 标识为 数组
                    arrLevel++;
                    // List<List<Foo>> recurses with array level 1, and the inner list raises it to
                    // 2 and expands Foo. The returned node then takes the outer simple type name
                    // List<List<Foo>>.
                    MServiceDefineMeta.ParamDefine param = getPostParam(varName, level, typeArgument, arrLevel);
                    return getParamDefineByType(param, type);
                }
                //嵌套数组，递归
                if (typeArgument instanceof GenericArrayType) {
                    //Collection 标识为 数组
                    arrLevel++;
                    // For an element such as Map<String, Foo>[], the generic array branch below
                    // adds its own level on top of this one, so the map node ends at array level
                    // 2.
                    MServiceDefineMeta.ParamDefine param = getPostParam(varName, level, typeArgument, arrLevel);
                    return getParamDefineByType(param, type);
                }
            }
            // Also reached by collections that matched none of the branches above, such as List<T>
            // with a type variable, which then fall through to the error. For List<Map<String,
            // Foo>>, the incoming array level 1 is stored on the map node.
            if (isMapOrMapArray(parameterizedType)) {
                MServiceDefineMeta.ParamDefine param = getParamDefineByMap(varName, level, type, typeArguments);
                param.setArrayLevel(arrLevel);
                return param;
            }
            //获取class
            if (Class.class.equals(parameterizedType.getRawType())) {
                MServiceDefineMeta.ParamDefine param = getParamDefine(varName, level, parameterizedType.getRawType());
                return getParamDefineByType(param, type);
            }
        } else if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType) type;
            //判断是不是基础类型，只支持基础类型和基础类型数组
            if (isPostBasicArray(genericArrayType)) {
                return getParamDefine(varName, level, genericArrayType);
            }
            // Map<String, Foo>[] adds one array level and describes the map, and the array's own
            // type name then replaces the map's.
            if (isMapOrMapArray(genericArrayType)) {
                Type typeMapArray = genericArrayType.getGenericComponentType();
                arrLevel++;
                MServiceDefineMeta.ParamDefine param = getPostParam(varName, level, typeMapArray, arrLevel);
                return getParamDefineByType(param, genericArrayType);
            }
            // 泛型数组
            if (isArray(genericArrayType)) {
                Type typeMapArray = genericArrayType.getGenericComponentType();
                arrLevel++;
                MServiceDefineMeta.ParamDefine param = getPostParam(varName, level, typeMapArray, arrLevel);
                return getParamDefineByType(param, genericArrayType);
            }
        } else if (type instanceof Class) {// 普通对象处理
            // Plain classes, including non-generic arrays such as Foo[] or int[][], go through
            // getParamDefineByClass with the array level gathered so far.
            return getParamDefineByClass(varName, level, (Class<?>) type, arrLevel);
        } else if (type instanceof WildcardType) {
            //这种类型不支持 ? extend XXX 非继承类
            return getParamDefine(varName, level, type);
        } else if (type instanceof TypeVariable) {
            //不支持自定义泛型
            log.error("TypeVariable-> Generic parameters with the name: " + varName + " and type: " + type.getTypeName() + " are not supported");
            throw new IllegalArgumentException("TypeVariable-> Generic parameters with the name: " + varName + " and type: " + type.getTypeName() + " are not supported");
        }
        //其余类型全部报错处理
        log.error("Generic parameters with the name: " + varName + " and type: " + type.getTypeName() + " are not supported");
        // Reached by any type that was not returned above, including parameterized types that are
        // neither collections, maps nor Class.
        throw new IllegalArgumentException("Generic parameters with the name: " + varName + " and type: " + type.getTypeName() + " are not supported");
    }

    /**
     * 获得 方法参数说明
     *
     * @param varName 参数名
     * @param type   父参数类型
     * @return param
     */
    private static MServiceDefineMeta.ParamDefine getParamDefine(String varName, int level, Type type) {
        // Builds a node with no children and no array level. Its describe text is the name itself,
        // and its example comes from getExample. typeStr is the full name and simpleTypeStr the
        // simple name, for example java.util.List<java.lang.String> and List<String>.
        MServiceDefineMeta.ParamDefine paramDefine = new MServiceDefineMeta.ParamDefine();
        paramDefine.setName(varName);
        paramDefine.setLevel(level);
        paramDefine.setDescribe(getDesc(varName, type));
        paramDefine.setExample(getExample(type));
        paramDefine.setTypeStr(getTypeName(type, true));
        paramDefine.setSimpleTypeStr(getTypeName(type, false));
        paramDefine.setMulValue(isMulValueType(type));
        return paramDefine;
    }

    /**
     * 获取示例参数
     *
     * @param type
     * @return Object
     */
    private static Object getExample(Type type) {
        // Only classes, basic collections and basic generic arrays get an example. Maps, POJOs and
        // all other types yield null.
        if (type instanceof Class) {
            return getExampleByClass((Class<?>) type);
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type[] arguments = parameterizedType.getActualTypeArguments();
            // List<String> gives a list holding one random 5-character string. List<int[]> nests,
            // giving a list that holds a one-element list.
            if (isPostBasicCollection(type)) {
                Object it = getExample(arguments[0]);
                // An element with no example, such as a BigInteger in List<BigInteger>, leaves the
                // collection's example null rather than producing a list that holds null.
                if (!isExampleEmpty(it)) {
                    return Collections.singletonList(it);
                }
            }
        } else if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType) type;
            Type componentType = genericArrayType.getGenericComponentType();
            if (isPostBasicArray(type)) {
                Object it = getExample(componentType);
                if (!isExampleEmpty(it)) {
                    return Collections.singletonList(it);
                }
            }
        }
        return null;
    }

    /**
     * Values are random and change on every call, so two descriptions of the same type differ.
     * Date and its subclasses get the current time as a yyyy-MM-dd HH:mm:ss string, char becomes a
     * one-letter String, and floating types become BigDecimal rounded half-up.
     */
    private static Object getExampleByClass(Class<?> cls) {
        if (String.class.isAssignableFrom(cls)) {
            return RandomStringUtils.randomAlphanumeric(5);
        } else if (Date.class.isAssignableFrom(cls)) {
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now());
        } else if (boolean.class.isAssignableFrom(cls) || Boolean.class.isAssignableFrom(cls)) {
            return Boolean.FALSE;
        } else if (byte.class.isAssignableFrom(cls) || Byte.class.isAssignableFrom(cls)) {
            // The bounds are start-inclusive and end-exclusive, so byte gets 1 to 126, short 1 to
            // 32766 and int 1 to 255, all returned as Integer values.
            return RandomUtils.nextInt(1, 127);
        } else if (char.class.isAssignableFrom(cls) || Character.class.isAssignableFrom(cls)) {
            return RandomStringUtils.randomAlphabetic(1);
        } else if (short.class.isAssignableFrom(cls) || Short.class.isAssignableFrom(cls)) {
            return RandomUtils.nextInt(1, 32767);
        } else if (int.class.isAssignableFrom(cls) || Integer.class.isAssignableFrom(cls)) {
            return RandomUtils.nextInt(1, 256);
        } else if (long.class.isAssignableFrom(cls) || Long.class.isAssignableFrom(cls)) {
            // A long example is the current epoch milliseconds plus a value from 1 to 99.
            return System.currentTimeMillis() + RandomUtils.nextInt(1, 100);
        } else if (double.class.isAssignableFrom(cls) || Double.class.isAssignableFrom(cls)) {
            // A draw of 42.123456 becomes 42.123. Float keeps 2 decimals and BigDecimal keeps 4.
            return NumberUtils.toScaledBigDecimal(Double.valueOf(RandomUtils.nextDouble(1.0, 100.0)), 3, RoundingMode.HALF_UP);
        } else if (float.class.isAssignableFrom(cls) || Float.class.isAssignableFrom(cls)) {
            return NumberUtils.toScaledBigDecimal(Float.valueOf(RandomUtils.nextFloat(1.0F, 100.0F)), 2, RoundingMode.HALF_UP);
        } else if (BigDecimal.class.isAssignableFrom(cls)) {
            return NumberUtils.toScaledBigDecimal(Double.valueOf(RandomUtils.nextDouble(1.0, 100.0)), 4, RoundingMode.HALF_UP);
        } else if (cls.isArray()) {
            Object it = getExample(cls.getComponentType());
            if (!isExampleEmpty(it)) {
                return Collections.singletonList(it);
            }
        }
        return null;
    }

    private static boolean isExampleEmpty(Object example) {
        // Treats null or a zero-length String as no example, so no wrapping list is built around
        // it.
        return example == null || example instanceof String && StringUtils.isEmpty(example.toString());
    }

    /**
     * 获得 方法参数说明
     *
     * @param varName 参数名
     * @param cls     父参数类
     * @return param
     */
    private static MServiceDefineMeta.ParamDefine getParamDefineByClass(String varName, int level, Class<?> cls, int arrLevel) {
        // A Map subclass such as "class M extends HashMap<String, Foo>" is described through its
        // generic superclass. The raw Map interface and other unparameterised maps, a generic map
        // class used raw such as HashMap among them, get Object $key$/$value$ children.
        if (Map.class.isAssignableFrom(cls)) {
            Type superType = cls.getGenericSuperclass();
            // getGenericSuperclass returns a plain Class when the superclass carries no arguments,
            // as in class M extends HashMap. Such maps also get Object children.
            if (superType != null && !(superType instanceof Class) && cls.getTypeParameters().length == 0) {
                //获取泛型父类
                MServiceDefineMeta.ParamDefine param = getPostParam(varName, level, superType, arrLevel);
                // The node built from the generic superclass keeps its children but takes the
                // subclass's simple name and multi-value flag.
                return getParamDefineByType(param, cls);
            }
            MServiceDefineMeta.ParamDefine param = getParamDefine(varName, level, cls);
            // Key and value children sit one level below the map node.
            param.getChildParamDefines().add(getParamDefine("$key$", level + 1, Object.class));
            param.getChildParamDefines().add(getParamDefine("$value$", level + 1, Object.class));
            param.setMap(true);
            return param;
        } else if (Collection.class.isAssignableFrom(cls)) {
            Type superType = cls.getGenericSuperclass();
            // Same pattern for collections: "class L extends ArrayList<Foo>" adds one array level
            // and expands Foo. Without a generic superclass, or used raw, it stays a leaf.
            if (superType != null && !(superType instanceof Class) && cls.getTypeParameters().length == 0) {
                //获取泛型父类
                arrLevel++;
                MServiceDefineMeta.ParamDefine param = getPostParam(varName, level, superType, arrLevel);
                // Overrides the level set inside getPostParam, where the ArrayList<Foo> branch
                // adds its own. So class L extends ArrayList<Foo>, entered at depth 0, ends with
                // array level 1, not 2.
                param.setArrayLevel(arrLevel);
                return getParamDefineByType(param, cls);
            }
            return getParamDefine(varName, level, cls);
        } else if (Void.class.equals(cls) || void.class.equals(cls)) {
            // void and Void become leaves; they are caught here because isBasicType rejects them.
            return getParamDefine(varName, level, cls);
        } else if (isBasicType(cls) || isGetBasicArray(cls)) {
            // Only primitive classes such as int are flagged; int[] and Integer are not.
            if (cls.isPrimitive()) {
                MServiceDefineMeta.ParamDefine paramDefine = getParamDefine(varName, level, cls);
                paramDefine.setPrimitive(true);
                return paramDefine;
            }
            return getParamDefine(varName, level, cls);
        } else if (isArray(cls)) {
            //判断是不是Map数组
            if (isMapOrMapArray(cls)) {
                Class<?> classArray = cls.getComponentType();
                arrLevel++;
                // A Map array class such as HashMap[] recurses on its component class with the
                // array level raised by one, so the map node carries Object key and value
                // children.
                MServiceDefineMeta.ParamDefine param = getParamDefineByClass(varName, level, classArray, arrLevel);
                return getParamDefineByType(param, cls);
            } else {
                //暂时当做集合处理
                Class<?> classArray = cls.getComponentType();
                arrLevel++;
                // Multi-dimensional basic arrays land here as well, because isGetBasicArray
                // rejects them. int[][] unwraps to an int[] leaf whose type name then becomes
                // int[][].
                MServiceDefineMeta.ParamDefine param = getPostParam(varName, level, classArray, arrLevel);
                return getParamDefineByType(param, cls);
            }
        }
        // Any other class is treated as a POJO. Its fields become children one level down, and the
        // array level gathered from enclosing arrays and collections is stored on it.
        MServiceDefineMeta.ParamDefine param = getParamDefine(varName, level, cls);
        parseClassParam(param, cls, level + 1);
        param.setArrayLevel(arrLevel);
        return param;
    }


    /**
     * 设置返回参数类型，获取是否为集合类型
     * 由于post和get 类型统一操作,只获取此处的类型字符串
     *
     * @param param
     * @param type
     * @return 方法参数
     */
    private static MServiceDefineMeta.ParamDefine getParamDefineByType(MServiceDefineMeta.ParamDefine param, Type type) {
        // Overwrites typeStr with the simple name, while simpleTypeStr and the example keep the
        // wrapped node's values. For Foo[], the Foo node ends with typeStr Foo[], simpleTypeStr
        // Foo and multi-value true.
        param.setTypeStr(getTypeName(type));
        param.setMulValue(isMulValueType(type));
        return param;
    }

    private static MServiceDefineMeta.ParamDefine getParamDefineByMap(String varName, int level, Type type, Type[] typeArguments) {
        MServiceDefineMeta.ParamDefine param = getParamDefine(varName, level, type);
        // Only a parameterization with exactly two arguments gets key and value children and the
        // map flag. A one-argument subtype, such as interface StrMap<V> extends Map<String, V>
        // used as StrMap<Foo>, stays a bare node.
        if (typeArguments.length != 2) {
            //忽略 map
            return param;
        }
        Type keyType = typeArguments[0];
        // Key and value start their own array depth at 0 and sit one level below the map. For a
        // top-level Map<String, List<Foo>>, this gives a $value$ node with array level 1 and Foo's
        // fields at level 2.
        MServiceDefineMeta.ParamDefine key = getPostParam("$key$", level + 1, keyType, 0);
        key.setDescribe(getDesc("$key$", keyType));
        param.getChildParamDefines().add(key);
        Type valueType = typeArguments[1];
        MServiceDefineMeta.ParamDefine value = getPostParam("$value$", level + 1, valueType, 0);
        value.setDescribe(getDesc("$value$", valueType));
        param.getChildParamDefines().add(value);
        param.setMap(true);
        return param;
    }

    /**
     * 解析 POJO 类
     *
     * @param parent 父参数
     * @param cls
     */
    private static void parseClassParam(MServiceDefineMeta.ParamDefine parent, Class<?> cls, int level) {
        // A Map reaches this point only as a collection's element class, since
        // getParamDefineByClass handles maps before its POJO branch. Its Object key and value
        // children are added regardless of customLevel.
        if (Map.class.isAssignableFrom(cls)) {
            parent.getChildParamDefines().add(getParamDefine("$key$", level, Object.class));
            parent.getChildParamDefines().add(getParamDefine("$value$", level, Object.class));
            parent.setMap(true);
        } else {
            //无需解析
            if (BASE_TYPES.contains(cls)) {
                return;
            }
            //控制泛型 嵌套 级别
            if (level > customLevel) {
                return;
            }
            //获取类字段
            Set<Field> fields = getFields(cls);
            for (Field field : fields) {
                // Each field starts array depth at 0 and goes through the full getPostParam
                // dispatch. An unsupported field type, such as a field of type variable T,
                // therefore makes the whole parameter fail.
                MServiceDefineMeta.ParamDefine childParam = getPostParam(field.getName(), level, field.getGenericType(), 0);
                parent.getChildParamDefines().add(childParam);
            }
        }
    }

    /**
     * 使用反射获取本类，以及所有繼承父类，包含那些被private修饰的属性
     *
     * @param cls <T>
     * @return Set<Field>
     */
    private static Set<Field> getFields(Class<?> cls) {
        // getDeclaredFields returns private, static and transient fields alike; only
        // serialVersionUID is dropped.
        Field[] fields = cls.getDeclaredFields();
        // Insertion order keeps this class's fields first, then its superclasses' up the chain.
        // Field equality includes the declaring class, so a superclass field shadowed by a
        // same-named subclass field appears twice.
        Set<Field> set = new LinkedHashSet<>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if ("serialVersionUID".equals(field.getName())) {
                continue;
            }
            set.add(field);
        }
        // Stops before Object, and also at interfaces and primitives, whose superclass is null.
        if (cls.getSuperclass() != null&& !Object.class.equals(cls.getSuperclass())) {
//递归
            Set<Field> superFields = getFields(cls.getSuperclass());
            for (Field field : superFields) {
                if ("serialVersionUID".equals(field.getName())) {
                    continue;
                }
                set.add(field);
            }
        }
        return set;
    }

    /**
     * 获得 方法参数说明
     *
     * @param varName 参数
     * @param type   类型
     * @return 方法参数
     */
    private static String getDesc(String varName, Type type) {
        //暂不解析参数注解，直接使用参数名
        return varName;
    }

    /**
     * 是多值类型
     *
     * @param type 类型
     * @return 是否多值类型
     */
    private static boolean isMulValueType(Type type) {
        // Maps are not multi-valued. int[], List<String> and a raw ArrayList are, and so is
        // Map<String, Foo>[], because it is an array.
        return isArray(type) || isCollection(type);
    }

    /**
     * 是Map或者 Map数组
     *
     * @return boolean
     */
    private static boolean isMapOrMapArray(Type type) {
        // Unwraps parameterized types to their raw class and arrays to their components. So
        // Map<String, Foo>[][] and HashMap[] count, but List<Map<String, Foo>> does not.
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type componentType = parameterizedType.getRawType();
            return isMapOrMapArray(componentType);
        } else if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType) type;
            Type componentType = genericArrayType.getGenericComponentType();
            return isMapOrMapArray(componentType);
        } else if (type instanceof Class) {
            Class<?> cls = (Class<?>) type;
            return cls.isArray() ? isMapOrMapArray(cls.getComponentType()) : Map.class.isAssignableFrom(cls);
        }
        return false;
    }

    /**
     * 获取是否为基础类型数组
     *
     * @param type 类型
     * @return 是否为基础类型数组
     */
    private static boolean isPostBasicArray(Type type) {
        // Accepts arrays of basic elements to any depth. A one-dimensional basic class array
        // passes directly, and a multi-dimensional class array passes by peeling one dimension at
        // a time. A generic array passes when its component is basic, a basic array or a basic
        // collection, such as List<String>[].
        if (isGetBasicArray(type)) {
            return true;
        } else if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType) type;
            Type componentType = genericArrayType.getGenericComponentType();
            //判断是否是基础类型
            if (isBasicType(componentType)) {
                return true;
            }
            //判断是否是基础类型数组
            if (isPostBasicArray(componentType)) {
                return true;
            }
            //判断是否是基础类型集合
            return isPostBasicCollection(componentType);
        } else if (type instanceof Class) {
            Class<?> cls = (Class<?>) type;
            // For a non-array class getComponentType is null, which every check rejects, so the
            // result is false.
            return isPostBasicArray(cls.getComponentType());
        }
        return false;
    }

    /**
     * 解析参数化类型
     *
     * @param parameterizedType
     * @return ParamDefine
     */
    private static MServiceDefineMeta.ParamDefine parseParameterizedType(ParameterizedType parameterizedType) {
        // Builds a tree of unnamed nodes from simple type names alone. Map<String, List<Integer>>
        // gives Map with children String and List, and that List node has the child Integer.
        // Wildcard and type-variable arguments are skipped.
        MServiceDefineMeta.ParamDefine fieldInfo = new MServiceDefineMeta.ParamDefine(null, getTypeName(parameterizedType.getRawType()));
        Type[] typeArguments = parameterizedType.getActualTypeArguments();
        for (Type typeArgument : typeArguments) {
            if (typeArgument instanceof Class) {
                fieldInfo.getChildParamDefines().add(new MServiceDefineMeta.ParamDefine(null, getTypeName(typeArgument)));
            } else if (typeArgument instanceof ParameterizedType) {
                fieldInfo.getChildParamDefines().add(parseParameterizedType((ParameterizedType) typeArgument));
            }
        }
        return fieldInfo;
    }

    /**
     * 获得类型名
     *
     * @param type 类型
     * @return 类型名
     */
    private static String getTypeName(Type type) {
        return getTypeName(type, false);
    }

    /**
     * 获得类型名
     *
     * @param type 类型
     * @return 类型名
     */
    private static String getTypeName(Type type, boolean isFullName) {
        if (isFullName) {
            return getFullTypeName(type);
        }
        return getSimpleTypeName(type);
    }

    /**
     * 获得类型名
     *
     * @param type 类型
     * @return 类型名
     */
    private static String getSimpleTypeName(Type type) {
        // Class.getSimpleName drops the package and renders arrays as String[]. Two-argument maps
        // and collections keep their arguments, as in Map<String, List<Foo>>. Other parameterized
        // types collapse to the raw name, so Optional<String> becomes Optional, and wildcards or
        // type variables print as written, such as ? extends Number.
        if (type instanceof Class) {
            Class<?> cls = (Class<?>) type;
            return cls.getSimpleName();
        } else if (type instanceof GenericArrayType) {
            //数组
            GenericArrayType genericArrayType = (GenericArrayType) type;
            return getSimpleTypeName(genericArrayType.getGenericComponentType()) + "[]";
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type rawType = parameterizedType.getRawType();
            if (rawType instanceof Class) {
                Class<?> cls = (Class<?>) rawType;
                Type[] arguments = parameterizedType.getActualTypeArguments();
                if (isMap(cls) && arguments.length == 2) {
                    return cls.getSimpleName() + "<" + getSimpleTypeName(arguments[0]) + ", " + getSimpleTypeName(arguments[1]) + ">";
                } else if (isCollection(type)) {
                    // Collections show only their first argument.
                    return cls.getSimpleName() + "<" + getSimpleTypeName(arguments[0]) + ">";
                }
            }
            return getSimpleTypeName(rawType);
        }
        return type.getTypeName();
    }

    private static String getFullTypeName(Type type) {
        if (type instanceof Class) {
            Class<?> cls = (Class<?>) type;
            // Class.getName uses the JVM form for array classes, so String[] prints as
            // [Ljava.lang.String; here, while a generic array such as List<String>[] ends in [].
            return cls.getName();
        } else if (type instanceof GenericArrayType) {
            //数组
            GenericArrayType genericArrayType = (GenericArrayType) type;
            return getFullTypeName(genericArrayType.getGenericComponentType()) + "[]";
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type rawType = parameterizedType.getRawType();
            if (rawType instanceof Class) {
                Class<?> cls = (Class<?>) rawType;
                Type[] arguments = parameterizedType.getActualTypeArguments();
                if (isMap(cls) && arguments.length == 2) {
                    return cls.getName() + "<" + getFullTypeName(arguments[0]) + ", " + getFullTypeName(arguments[1]) + ">";
                } else if (isCollection(type)) {
                    return cls.getName() + "<" + getFullTypeName(arguments[0]) + ">";
                }
            }
            return getFullTypeName(rawType);
        }
        return type.getTypeName();
    }

    /**
     * 是否为集合
     *
     * @param type 类型
     * @return 是否为集合
     */
    private static boolean isCollection(Type type) {
        // Raw collection classes count as well as parameterized ones; arrays, wildcards and type
        // variables do not.
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type rawType = parameterizedType.getRawType();
            if (rawType instanceof Class) {
                //判断是否是集合类型
                return Collection.class.isAssignableFrom((Class<?>) rawType);
            }
        } else if (type instanceof Class) {
            Class<?> cls = (Class<?>) type;
            return Collection.class.isAssignableFrom(cls);
        }
        return false;
    }

    /**
     * 获取是否为基础类型集合
     *
     * @param type 类型
     * @return 是否为基础类型集合
     */
    private static boolean isPostBasicCollection(Type type) {
        if (isGetBasicCollection(type)) {
            return true;
        }
        // Beyond isGetBasicCollection, also accepts a single type argument that is a
        // one-dimensional basic array, such as List<String[]>. List<String[][]> is rejected.
        if (!(type instanceof ParameterizedType)) return false;
        ParameterizedType parameterizedType = (ParameterizedType) type;
        Type[] typeArguments = parameterizedType.getActualTypeArguments();
        if (typeArguments == null || typeArguments.length != 1) return false;
        Type typeArgument = typeArguments[0];
        if (!(typeArgument instanceof Class)) return false;
        Class<?> cls = (Class<?>) typeArgument;
        return isGetBasicArray(cls);
    }

    /**
     * 是否基础类型数组
     *
     * @param type 类型
     * @return boolean
     */
    private static boolean isGetBasicArray(Type type) {
        if (!(type instanceof Class)) return false;
        Class<?> cls = (Class<?>) type;
        if (!isArray(cls)) return false;
        //支持string[]
        //暂时不支持多维数组
        if (cls.getName().startsWith("[[")) {
            return false;
        }
        Class<?> componentType = cls.getComponentType();
        return isBasicType(componentType);
    }

    /**
     * 是否数组
     *
     * @param type 类型
     * @return boolean
     */
    private static boolean isArray(Type type) {
        if (type instanceof Class) {
            return ((Class<?>) type).isArray();
        }
        return type instanceof GenericArrayType;
    }

    /**
     * 是否是基础类型
     *
     * @param type 类型
     * @return boolean
     */
    private static boolean isBasicType(Type type) {
        // Basic means a primitive or wrapper, String, BigDecimal, BigInteger, or Date and any
        // subclass of it. Subclasses of BigDecimal or BigInteger do not count, because those
        // checks use equals.
        if (!(type instanceof Class)) return false;
        Class<?> cls = (Class<?>) type;
        //无需解析
        if (void.class.equals(cls) || Void.class.equals(cls)) {
            return false;
        }
        //支持八大基础类型及其包装类
        if (ClassUtils.isPrimitiveOrWrapper(cls)) {
            return true;
        }
        //支持String类型
        if (String.class.equals(cls)) {
            return true;
        }
        //支持BigDecimal、BigInteger类型
        if (BigDecimal.class.equals(cls) || BigInteger.class.equals(cls)) {
            return true;
        }
        //支持日期类型
        return Date.class.isAssignableFrom(cls);
    }

    /**
     * 是否为 基础类型集合
     *
     * @param type 类型
     * @return 是否为基础类型集合
     */
    public static boolean isGetBasicCollection(Type type) {
        // True only for a collection with exactly one type argument that is itself a basic class,
        // such as List<Integer> or Set<Date>. List<? extends Number> and List<int[]> are false.
        if (!isCollection(type)) return false;
        ParameterizedType parameterizedType = (ParameterizedType) type;
        Type[] typeArguments = parameterizedType.getActualTypeArguments();
        if (typeArguments == null || typeArguments.length != 1) return false;
        Type typeArgument = typeArguments[0];
        if (!(typeArgument instanceof Class)) return false;
        Class<?> cls = (Class<?>) typeArgument;
        return isBasicType(cls);
    }

    /**
     * 是否 map
     *
     * @param type
     * @return boolean
     */
    private static boolean isMap(Type type) {
        // Unlike isMapOrMapArray, array classes are not unwrapped here: HashMap[] is false, while
        // the generic array Map<String, Foo>[] is true.
        if (type instanceof Class) {
            Class<?> cls = (Class<?>) type;
            return Map.class.isAssignableFrom(cls);
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type componentType = parameterizedType.getRawType();
            return isMap(componentType);
        } else if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType) type;
            Type componentType = genericArrayType.getGenericComponentType();
            return isMap(componentType);
        }
        return false;
    }

}
