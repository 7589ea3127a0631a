/*
 * Describes one microservice and its methods, built by reflection in the of factory or filled in
 * field by field through the setters. of loads the interface and implementation classes. It
 * records the service name, package, protocols, codecs and app ids. It then builds a MethodDefine,
 * with ParamDefine entries, for each public method the implementation class declares. Method
 * definitions are kept in insertion order and sorted lazily the first time getMethods is called
 * after any addMethod. ParamDefine keeps its type as a string, and type() converts it back to a
 * JavaType on demand.
 */
package kd.bos.mservice.spi.define;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class MServiceDefineMeta {

    private String serviceName;
    private String group;
    private String serviceInterface;
    private String serviceImplClass;
    private String pkg;
    /**
     * TreeSet keeps the protocol names sorted and drops duplicates; adding null throws
     * NullPointerException because natural ordering is used.
     */
    private final Set<String> transProtocolTypes = new TreeSet<>();
    private final Set<String> dataCodecs = new TreeSet<>();

    private String[] appIds;

    private String serviceDesc;
    private boolean isRegisterOrginalInteface = false;

    // 懒排序
    private transient volatile boolean hasSortMethodState = false;
    /**
     * Holds method definitions in insertion order until getMethods sorts them in place; the flag
     * above records whether that sort is still valid.
     */
    private final List<MethodDefine> methods = new ArrayList<>(2);

    /**
     * Returns null, with no exception, when either class name cannot be loaded, so callers must
     * check the result; the protocol and codec arrays must be non-null because they are iterated
     * directly.
     */
    public static MServiceDefineMeta of(String serviceName,String group, String serviceInterface, String serviceImplClass,
                                        String[] transProtocolTypes,String[] dataCodecs,String[] appId,String serviceDesc) {
        Class<?> mserviceDefineClass = null;
        try {
            // Loaded only to prove the interface exists; the method list comes from the
            // implementation class instead.
            Class.forName(serviceInterface);
            mserviceDefineClass = Class.forName(serviceImplClass);
        } catch (Exception e) {
            return null;
        }
        MServiceDefineMeta mServiceDefineMeta = new MServiceDefineMeta();
        // Group and name go through the combining setter, so the stored name may be prefixed with
        // the group.
        mServiceDefineMeta.setServiceGroupAndName(group,serviceName);
        // The interface is set before the implementation class, so the interface's package wins
        // and the implementation's package is used only as a fallback.
        mServiceDefineMeta.setServiceInterface(serviceInterface);
        mServiceDefineMeta.setServiceImplClass(serviceImplClass);

        for (String tempTransType : transProtocolTypes) {
            mServiceDefineMeta.addTransProtocolTypes(tempTransType);
        }
        for (String tempDataCodec : dataCodecs) {
            mServiceDefineMeta.addDataCodecs(tempDataCodec);
        }
        mServiceDefineMeta.setAppIds(appId);
        mServiceDefineMeta.setServiceDesc(serviceDesc);

        // getDeclaredMethods covers only methods declared on this class, not inherited ones, and
        // the public check drops private and protected helpers.
        Method[] methods = mserviceDefineClass.getDeclaredMethods();
        for (Method tempMethod : methods) {
            if (Modifier.isPublic(tempMethod.getModifiers())) {
                MethodDefine methodDefine = new MethodDefine();
                // The method is added before it is filled in; this works because sorting happens
                // only later, in getMethods.
                mServiceDefineMeta.addMethod(methodDefine);
                methodDefine.setServiceMethodName(tempMethod.getName());
                methodDefine.setServiceMethodReturnObjectType(tempMethod.getGenericReturnType().getTypeName());
                Parameter[] params = tempMethod.getParameters();
                for (Parameter tempParam : params) {
                    ParamDefine paramDefine = new ParamDefine();
                    // Parameter.getName yields names like arg0 unless the class was compiled with
                    // parameter names kept.
                    paramDefine.setName(tempParam.getName());
                    // Only the type name string of the generic parameter type is passed to
                    // JavaType.getType, so generic arguments such as List<String> stay part of
                    // that string.
                    paramDefine.withType(JavaType.getType(tempParam.getParameterizedType().getTypeName()));
                    methodDefine.addServiceMethodParam(paramDefine);
                }
            }
        }
        return mServiceDefineMeta;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * 设置服务组别和名称
     * @param group 组名
     * @param serviceName 服务名
     */
    public void setServiceGroupAndName(String group, String serviceName) {
        this.group = group;
        // A non-empty group other than "_sys" becomes a prefix: group "fi" with name "svc" gives
        // "fi.svc", while a null, empty or "_sys" group leaves "svc" unchanged; the group field is
        // stored as given in every case.
        if(group != null && group.length() > 0 && !"_sys".equals(group)){
            this.serviceName = group  + "." + serviceName;
        }else{
            this.serviceName = serviceName;
        }
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(String serviceInterface) {
        this.serviceInterface = serviceInterface;
        // Overwrites any earlier package whenever the interface name has a package part, for
        // example "a.b.IFoo" sets pkg to "a.b".
        String pkgName = getPackage(serviceInterface);
        if (pkgName != null) {
            pkg = pkgName;
        }
    }

    public String getServiceImplClass() {
        return serviceImplClass;
    }

    public void setServiceImplClass(String serviceImplClass) {
        this.serviceImplClass = serviceImplClass;
        // Fills pkg only when no package has been set yet, so it never replaces the interface's
        // package.
        if (pkg == null) {
            pkg = getPackage(serviceImplClass);
        }
    }

    private String getPackage(String classOrInterface) {
        if (classOrInterface == null || classOrInterface.length() == 0) {
            return null;
        }
        int endIndex = classOrInterface.lastIndexOf('.');
        // A name with no dot, or with a dot only at index 0, has no package part and yields null.
        if (endIndex <= 0) {
            return null;
        }
        return classOrInterface.substring(0, endIndex);
    }

    public Set<String> getTransProtocolTypes() {
        return transProtocolTypes;
    }

    public void addTransProtocolTypes(String transProtocolType) {
        transProtocolTypes.add(transProtocolType);
    }

    public Set<String> getDataCodecs() {
        return dataCodecs;
    }

    public void addDataCodecs(String dataCodec) {
        dataCodecs.add(dataCodec);
    }

    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public String getServiceDesc() {
        return serviceDesc;
    }

    public void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }

    public List<MethodDefine> getMethods() {
        // The sort runs only when the flag is false; addMethod clears the flag, so each batch of
        // additions triggers one re-sort on the next read.
        if (!hasSortMethodState) {
            // 按方法名、参数个数、参数类型排序
            methods.sort((o1, o2) -> {
                String name1 = o1.getServiceMethodName();
                String name2 = o2.getServiceMethodName();
                if (!name1.equals(name2)) {
                    return name1.compareTo(name2);
                }

                List<ParamDefine> pls1 = o1.getServiceMethodParams();
                List<ParamDefine> pls2 = o2.getServiceMethodParams();
                int psizeCompare = pls1.size() - pls2.size();
                if (psizeCompare != 0) {
                    return psizeCompare;
                }

                for (int index = 0; index < pls1.size(); index++) {
                    ParamDefine pd1 = pls1.get(index);
                    ParamDefine pd2 = pls2.get(index);
                    // Equal types, including both null, move on to the next parameter; if every
                    // position matches, the comparator returns 0 and List.sort keeps their
                    // insertion order.
                    if (Objects.equals(pd1.typeStr, pd2.typeStr)) {
                        continue;
                    }
                    // A parameter with a null type string sorts after one that has a type.
                    if (pd1.typeStr == null) {
                        return 1;
                    }

                    if (pd2.typeStr == null) {
                        return -1;
                    }

                    return pd1.typeStr.compareTo(pd2.typeStr);
                }

                return 0;
            });

            hasSortMethodState = true;
        }

        // Returns the live list, so elements added through it instead of through addMethod are not
        // re-sorted.
        return methods;
    }

    public void addMethod(MethodDefine method) {
        // Cleared before adding so the next getMethods call sorts again.
        hasSortMethodState = false;
        methods.add(method);
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isRegisterOrginalInteface() {
        return isRegisterOrginalInteface;
    }

    public void setRegisterOrginalInteface(boolean isRegisterOrginalInteface) {
        this.isRegisterOrginalInteface = isRegisterOrginalInteface;
    }

    /**
     * Describes one service method: its name, its parameters in declaration order, its return type
     * as a string and an optional path and description.
     */
    public static class MethodDefine {
        private String serviceMethodName;
        private String serviceMethodPath;
        /**
         * Parameter order matters because the getMethods comparator matches parameters by index.
         */
        private List<ParamDefine> serviceMethodParams = new ArrayList<>(2);
        private String serviceMethodReturnObjectType;
        private ParamDefine serviceMethodReturnParamDefine;
        private String serviceMethodDesc;

        public String getServiceMethodName() {
            return serviceMethodName;
        }

        public void setServiceMethodName(String serviceMethodName) {
            this.serviceMethodName = serviceMethodName;
        }

        public void addServiceMethodParam(ParamDefine serviceMethodParam) {
            this.serviceMethodParams.add(serviceMethodParam);
        }

        public List<ParamDefine> getServiceMethodParams() {
            return serviceMethodParams;
        }

        /**
         * Replaces the whole parameter list reference; later calls to addServiceMethodParam append
         * to the list given here.
         */
        public void setServiceMethodParams(List<ParamDefine> serviceMethodParam) {
            this.serviceMethodParams = serviceMethodParam;
        }

        public String getServiceMethodReturnObjectType() {
            return serviceMethodReturnObjectType;
        }

        public void setServiceMethodReturnObjectType(String serviceMethodReturnObjectType) {
            this.serviceMethodReturnObjectType = serviceMethodReturnObjectType;
        }

        public ParamDefine getServiceMethodReturnParamDefine() {
            return serviceMethodReturnParamDefine;
        }

        public void setServiceMethodReturnParamDefine(ParamDefine serviceMethodReturnParamDefine) {
            this.serviceMethodReturnParamDefine = serviceMethodReturnParamDefine;
        }

        public String getServiceMethodDesc() {
            return serviceMethodDesc;
        }

        public void setServiceMethodDesc(String serviceMethodDesc) {
            this.serviceMethodDesc = serviceMethodDesc;
        }

        public String getServiceMethodPath() {
            return serviceMethodPath;
        }

        public void setServiceMethodPath(String serviceMethodPath) {
            this.serviceMethodPath = serviceMethodPath;
        }
    }

    /**
     * Describes a parameter or return value as a name plus a type string, with optional nested
     * child definitions, flags for array, map, multi-value and primitive, and documentation data
     * such as the description and an example.
     */
    public static class ParamDefine implements Serializable {
        private String name;
        /**
         * Stored as a string and read directly by the getMethods comparator; null means unknown
         * and sorts last there.
         */
        private String typeStr;
        private String simpleTypeStr;
        private int level;
        private int arrayLevel = 0;
        /**
         * Starts empty; the setter swaps in the caller's list instead of copying it.
         */
        private List<ParamDefine> childParamDefines =  new ArrayList<ParamDefine>();
        private boolean required;
        private String describe;
        private Object example;
        private boolean isMulValue = false;
        private boolean isArray = false;
        private boolean isMap = false;
        private boolean isPrimitive = false;

        public ParamDefine() {
        }

        public ParamDefine(String name, String typeStr) {
            this.name = name;
            this.typeStr = typeStr;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getArrayLevel() {
            return arrayLevel;
        }

        public void setArrayLevel(int arrayLevel) {
            this.arrayLevel = arrayLevel;
        }

        public boolean isMulValue() {
            return isMulValue;
        }

        public void setMulValue(boolean mulValue) {
            isMulValue = mulValue;
        }

        public boolean isArray() {
            return isArray;
        }

        public void setArray(boolean array) {
            isArray = array;
        }

        public boolean isMap() {
            return isMap;
        }

        public void setMap(boolean map) {
            isMap = map;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTypeStr() {
            return typeStr;
        }

        public void setTypeStr(String typeStr) {
            this.typeStr = typeStr;
        }

        public String getSimpleTypeStr() {
            return simpleTypeStr;
        }

        public void setSimpleTypeStr(String simpleTypeStr) {
            this.simpleTypeStr = simpleTypeStr;
        }

        public List<ParamDefine> getChildParamDefines() {
            return childParamDefines;
        }

        public void setChildParamDefines(List<ParamDefine> paramDefines) {
            this.childParamDefines = paramDefines;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public String getDescribe() {
            return describe;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public Object getExample() {
            return example;
        }

        public void setExample(Object example) {
            this.example = example;
        }

        public boolean isPrimitive() {
            return isPrimitive;
        }

        public void setPrimitive(boolean primitive) {
            isPrimitive = primitive;
        }

        /**
         * Returns null instead of calling JavaType.getType when no type string is set.
         */
        public JavaType type() {
            if (typeStr == null) {
                return null;
            }

            return JavaType.getType(typeStr);
        }

        /**
         * Keeps only the type's name, so type() later resolves it again through JavaType.getType.
         */
        public void withType(JavaType type) {
            typeStr = type.name();
        }
    }
}
