/*
 * Spring Boot run listener that turns the first prepared environment carrying
 * mservice.assembly.type into JVM system properties, then derives framework settings from them.
 * The constructor records the application's first primary source class. environmentPrepared copies
 * environment properties into System, then initProperties rewrites the scan packages on that
 * class's @SpringBootApplication and @EnableFeignClients annotations. It also sets RPC, service
 * discovery, web server and auto-configuration properties, chosen by the RPC and discovery types
 * held in MserviceAssemblyConfig. The static flag and package list are shared by every instance in
 * the JVM, so once setup completes it is not repeated.
 */
package kd.bos.service.bootstrap.springboot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.services.ConfigurationService;
import kd.bos.instance.Instance;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.config.MserviceConfigUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.WebPortUtil;

import org.springframework.boot.ConfigurableBootstrapContext;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.util.ClassUtils;

@SuppressWarnings("all")
public class KDSpringApplicationRunListener implements SpringApplicationRunListener {

    /**
     * Kept from the constructor and not read again by the methods shown.
     */
    private final SpringApplication springApplication;

    private final String[] args;

    /**
     * First element of SpringApplication's primarySources. Its annotations are what the
     * scan-package methods rewrite; it stays null if the reflective lookup fails.
     */
    private Class primarySourceClass;

    /**
     * Set in environmentPrepared before the first getProperty call; getProperty reads through it.
     */
    private ConfigurableEnvironment environment;

    /**
     * 是否初始化参数
     */
    private static boolean isInitBootProperties = false;

    /**
     * 需要扫描的包
     */
    private static List<String> scanPackages = new ArrayList<String>();

    /**
     * Spring Boot builds run listeners with this (SpringApplication, String[]) signature.
     */
    public KDSpringApplicationRunListener(SpringApplication springApplication, String[] args) {
        this.springApplication = springApplication;
        this.args = args;
        try {
            // primarySources is a private field of SpringApplication, so reflection is the only
            // way to read the classes passed to run.
            Field primarySourcesField = SpringApplication.class.getDeclaredField("primarySources");
            primarySourcesField.setAccessible(true);
            Set<Class<?>> primarySourcesSet = (Set<Class<?>>) primarySourcesField.get(springApplication);
            // The loop breaks after one element, so only the first class in the set's iteration
            // order is kept; an empty set leaves the field null.
            for (Iterator iterator = primarySourcesSet.iterator(); iterator.hasNext(); ) {
                Class primarySourcesClass = (Class) iterator.next();
                this.primarySourceClass = primarySourcesClass;
                break;
            }


        } catch (Exception e) {

        }
    }

    @Override
    public void environmentPrepared(ConfigurableBootstrapContext bootstrapContext, ConfigurableEnvironment environment) {
        // The flag is static and is only set once mservice.assembly.type is found. An environment
        // without that key leaves it false, so a later call can still run the setup.
        if (!isInitBootProperties) {
            // Must be assigned before getProperty is called, since getProperty reads this field.
            this.environment = environment;
            resetAllProperties(environment);
            // Read from the Spring environment, which also holds the system properties that
            // resetAllProperties just wrote.
            String mserviceAssemblyType = getProperty("mservice.assembly.type");
            if (mserviceAssemblyType != null) {
                //判断服务类型
                initProperties();
                isInitBootProperties = true;
            }
        }
    }

    /**
     * 将环境中的属性写入系统属性，已存在的系统属性和环境变量不覆盖
     */
    private void resetAllProperties(ConfigurableEnvironment env) {
        // Casts to AbstractEnvironment; an environment of another type would fail here with a
        // ClassCastException.
        MutablePropertySources sources = ((AbstractEnvironment) env).getPropertySources();
        // Snapshot of environment variables plus system properties. A name already in it is never
        // overwritten, and every name written below is added to it. As a result the first property
        // source in Spring's precedence order that defines a name wins.
        Map<String, String> sysprops = new HashMap<String, String>(System.getenv().size() + System.getProperties().size());
        sysprops.putAll(System.getenv());
        Properties props = System.getProperties();
        for (String key : props.stringPropertyNames()) {
            sysprops.put(key, System.getProperty(key));
        }
        // Only enumerable sources are copied, because their property names can be listed.
        for (Iterator iterator = sources.iterator(); iterator.hasNext(); ) {
            PropertySource<?> source = (PropertySource) iterator.next();
            if (source instanceof EnumerablePropertySource) {
                String[] names = ((EnumerablePropertySource) source).getPropertyNames();
                for (String name : names) {
                    String realName = name;
                    // The ts. prefix is dropped, so ts.server.port is stored as server.port. If
                    // both forms exist, whichever is met first wins.
                    if (name.startsWith("ts.")) realName = name.substring(3);
                    if (sysprops.containsKey(realName)) continue;
                    Object propObj = source.getProperty(name);
                    if (propObj != null) {
                        String propStr = propObj.toString();
                        System.setProperty(realName, propStr);
                        sysprops.put(realName, propStr);
                        // The context path is mirrored into the two legacy keys only when one of
                        // them was already defined somewhere.
                        if ("server.servlet.context-path".equals(realName)) {
                            if (sysprops.containsKey("webserver.context-path") || sysprops.containsKey("JETTY_CONTEXT")) {
                                System.setProperty("webserver.context-path", propStr);
                                System.setProperty("JETTY_CONTEXT", propStr);
                                sysprops.put("webserver.context-path", propStr);
                            }
                        }
                    }
                }
            }
        }

        //appName未设置时取spring.application.name的值
        String springAppName = System.getProperty("spring.application.name");
        // An explicit appName, whether from the environment or the JVM, takes precedence over
        // spring.application.name.
        if (System.getProperty("appName") == null && springAppName != null) {
            System.setProperty("appName", springAppName);
        }
    }

    private String getProperty(String key) {
        return environment.getProperty(key);
    }

    /**
     * Runs once per JVM, behind the static flag. Scan packages come first because they need
     * primarySourceClass. The setKcommonRegistryCenter call comes last, so its values override
     * those set by the discovery branches.
     */
    private void initProperties() {
        initComponentScanBasePackages();

        System.setProperty("spring.cloud.httpclientfactories.ok.enabled", "false");
        ConfigurationService service = new ConfigurationService();
        service.start();

        String webPort = WebPortUtil.getWebPort(WebPortUtil.getServerPort());
        // Any server.port copied in earlier is replaced with the value WebPortUtil computes.
        System.setProperty("server.port", webPort);
        String appName = getProperty("appName");
        if (appName != null && getProperty("spring.application.name") == null) {
            // Underscores become hyphens, so my_app gives my-app. This only happens when
            // spring.application.name is absent.
            System.setProperty("spring.application.name", appName.replaceAll("_", "-"));
        }

        initFeignClientContextPath();


        //设置rpc类型
        String rpctype = MserviceAssemblyConfig.MSERVICE_RPC_TYPE;
        // The feign branch sets HTTP client timeouts, dubbo sets registry options and turns Spring
        // Cloud discovery off, and assembly applies both the Feign timeouts and the Dubbo registry
        // settings.
        if ("feign".equals(rpctype)) {
            System.setProperty("feign.config.auto", "true");
            // Integer.getInteger reads system properties. mservice.consumer.readTimeout wins, then
            // feign.client.config.default.readTimeout, then 580000 ms. The result is written back
            // to the Feign key.
            int readTimeout = Integer.getInteger("mservice.consumer.readTimeout", Integer.getInteger("feign.client.config.default.readTimeout", 580000));
            System.setProperty("feign.client.config.default.readTimeout", String.valueOf(readTimeout));
            int connectTimeout = Integer.getInteger("mservice.consumer.connectTimeout", Integer.getInteger("feign.client.config.default.connectTimeout", 5000));
            System.setProperty("feign.client.config.default.connectTimeout", String.valueOf(connectTimeout));
            //初始化feign客户端扫描包
            initFeignClientBasePackages();

        } else if ("dubbo".equals(rpctype)) {
            System.setProperty("spring.cloud.zookeeper.enabled", "false");
            System.setProperty("ribbon.zookeeper.enabled", "false");
            System.setProperty("spring.cloud.nacos.discovery.enabled", "false");
            System.setProperty("spring.cloud.zookeeper.discovery.enabled", "false");
            System.setProperty("spring.cloud.discovery.enabled", "false");
            // Only fills the Dubbo config-center timeout (30000 ms) when the environment has no
            // value of its own.
            if (null == getProperty("dubbo.config-center.timeout"))
                System.setProperty("dubbo.config-center.timeout", "30000");
            // Dubbo does not use Eureka here. Changing the shared discovery type to zookeeper
            // steers the discovery switch below into its zookeeper branch.
            if ("eureka".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
                MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE = "zookeeper";
            }
            // The Dubbo registry group is the cluster name that Instance reports.
            System.setProperty("dubbo.registry.group", Instance.getClusterName());

        } else if ("assembly".equals(rpctype)) {
            System.setProperty("feign.config.auto", "true");
            int readTimeout = Integer.getInteger("mservice.consumer.readTimeout", Integer.getInteger("feign.client.config.default.readTimeout", 580000));
            System.setProperty("feign.client.config.default.readTimeout", String.valueOf(readTimeout));
            int connectTimeout = Integer.getInteger("mservice.consumer.connectTimeout", Integer.getInteger("feign.client.config.default.connectTimeout", 5000));
            System.setProperty("feign.client.config.default.connectTimeout", String.valueOf(connectTimeout));
            if (null == getProperty("dubbo.config-center.timeout"))
                System.setProperty("dubbo.config-center.timeout", "30000");
            if ("eureka".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
                MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE = "zookeeper";
            }
            System.setProperty("dubbo.registry.group", Instance.getClusterName());
            //初始化feign客户端扫描包
            initFeignClientBasePackages();

        }


        //设置注册中心类型
        String discoverytype = MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE;
        // Discovery settings also depend on rpctype, which may have been changed above from eureka
        // to zookeeper for dubbo and assembly.
        if ("zookeeper".equals(discoverytype)) {
            System.setProperty("eureka.client.enabled", "false");
            System.setProperty("ribbon.eureka.enabled", "false");
            System.setProperty("spring.cloud.discovery.enabled", "true");
            System.setProperty("spring.cloud.zookeeper.discovery.enabled", "true");
            System.setProperty("spring.cloud.nacos.discovery.enabled", "false");
            System.setProperty("spring.cloud.zookeeper.discovery.preferIpAddress", "true");
            // Keeps an existing loadbalancer cache TTL and only defaults it to 15.
            System.setProperty("spring.cloud.loadbalancer.cache.ttl", System.getProperty("spring.cloud.loadbalancer.cache.ttl", "15"));

            // The address is tried in order: the configured zookeeper registry URL, then
            // dubbo.registry.address, then configUrl.
            String address = MserviceConfigUtil.getRegisterUrlByType("zookeeper");
            if (address == null) {
                address = getProperty("dubbo.registry.address");
                if (address == null) address = getProperty("configUrl");
            }
            //注册中心地址
            if ("dubbo".equals(rpctype)) {
                // Dubbo registers through its own registry, so this overrides the Spring Cloud
                // discovery flags enabled a few lines above.
                System.setProperty("spring.cloud.discovery.enabled", "false");
                System.setProperty("spring.cloud.zookeeper.discovery.enabled", "false");
                System.setProperty("dubbo.registry.address", address);
            } else if ("feign".equals(rpctype)) {
                System.setProperty("spring.cloud.zookeeper.connect-string", address);
                System.setProperty("spring.cloud.kcommonregistry.connect-string", address);
            } else if ("assembly".equals(rpctype)) {
                // In assembly mode an existing Dubbo registry address is kept, and the zookeeper
                // address only fills it in when it is empty.
                String dubboAddress = getProperty("dubbo.registry.address");
                if (StringUtils.isEmpty(dubboAddress)) {
                    System.setProperty("dubbo.registry.address", address);
                }
                System.setProperty("spring.cloud.zookeeper.connect-string", address);
                System.setProperty("spring.cloud.kcommonregistry.connect-string", address);
            }

        } else if ("nacos".equals(discoverytype)) {
            System.setProperty("eureka.client.enabled", "false");
            System.setProperty("ribbon.eureka.enabled", "false");
            System.setProperty("spring.cloud.zookeeper.enabled", "false");
            System.setProperty("ribbon.zookeeper.enabled", "false");
            System.setProperty("spring.cloud.zookeeper.discovery.enabled", "false");
            String url = MserviceConfigUtil.getRegisterUrlByType("nacos");
            // Credentials are copied into the Nacos and kcommon discovery keys only when the
            // address falls back to nacos.server.addr, not when a registry URL is configured.
            if (url == null) {
                url = getProperty("nacos.server.addr");
                String userName = System.getProperty("nacos.registry.username");
                String password = System.getProperty("nacos.registry.password");
                if (userName != null) {
                    System.setProperty("spring.cloud.nacos.discovery.username", userName);
                    System.setProperty("spring.cloud.kcommonregistry.username", userName);
                }
                if (password != null) {
                    System.setProperty("spring.cloud.nacos.discovery.password", password);
                    System.setProperty("spring.cloud.kcommonregistry.password", password);
                }

            }
            //如果是dubbo
            if ("dubbo".equals(rpctype)) {
                System.setProperty("dubbo.registry.protocol", "nacos");
                System.setProperty("dubbo.registry.address", url);
            } else if ("feign".equals(rpctype)) {
                System.setProperty("spring.cloud.discovery.enabled", "true");
                System.setProperty("spring.cloud.nacos.discovery.enabled", "true");
                System.setProperty("spring.cloud.nacos.discovery.server-addr", url);
                System.setProperty("spring.cloud.kcommonregistry.connect-string", url);
                System.setProperty("spring.cloud.loadbalancer.cache.enabled", "false");
            } else if ("assembly".equals(rpctype)) {
                String protocol = getProperty("dubbo.registry.protocol");
                String address = getProperty("dubbo.registry.address");
                // An empty or nacos protocol becomes nacos. Any other protocol already configured
                // is left as it is.
                if (StringUtils.isEmpty(protocol) || "nacos".equals(protocol)) {
                    System.setProperty("dubbo.registry.protocol", "nacos");
                }
                if (StringUtils.isEmpty(address)) {
                    System.setProperty("dubbo.registry.address", url);
                }

                System.setProperty("spring.cloud.discovery.enabled", "true");
                System.setProperty("spring.cloud.nacos.discovery.enabled", "true");
                System.setProperty("spring.cloud.nacos.discovery.server-addr", url);
                System.setProperty("spring.cloud.kcommonregistry.connect-string", url);
                System.setProperty("spring.cloud.loadbalancer.cache.enabled", "false");


            }

        } else if ("eureka".equals(discoverytype)) {
            // With eureka.usecustomclient set to true, the stock Eureka client is switched off
            // while discovery stays enabled.
            if (Boolean.getBoolean("eureka.usecustomclient")) {
                System.setProperty("eureka.client.enabled", "false");
            } else {
                System.setProperty("eureka.client.enabled", "true");
            }
            System.setProperty("spring.cloud.zookeeper.enabled", "false");
            System.setProperty("ribbon.zookeeper.enabled", "false");
            System.setProperty("spring.cloud.nacos.discovery.enabled", "false");
            System.setProperty("spring.cloud.zookeeper.discovery.enabled", "false");
            System.setProperty("spring.cloud.discovery.enabled", "true");
            System.setProperty("eureka.instance.prefer-ip-address", "true");
            // eureka.url takes precedence over the configured registry URL, and with neither set
            // no default zone is written.
            String url = getProperty("eureka.url");
            if (url == null) url = MserviceConfigUtil.getRegisterUrlByType("eureka");
            if (url != null) {
                // Normalises the URL to end in /eureka/. For example, reg:8761/ becomes
                // reg:8761/eureka/, reg:8761/eureka gains a trailing slash, and reg:8761 becomes
                // reg:8761/eureka/.
                if (!url.endsWith("/eureka/")) {
                    if (url.endsWith("/")) {
                        url = url + "eureka/";
                    } else if (url.endsWith("/eureka")) {
                        url = url + "/";
                    } else {
                        url = url + "/eureka/";
                    }
                }
                System.setProperty("eureka.client.serviceUrl.defaultZone", url);
                System.setProperty("spring.cloud.kcommonregistry.connect-string", url);
            }
        }

        // Each of these web defaults applies only when the environment has no value: multipart
        // off, 16384-byte headers, and 200000000-byte form posts for Jetty and Tomcat.
        if (null == getProperty("spring.servlet.multipart.enabled"))
            System.setProperty("spring.servlet.multipart.enabled", "false");
        if (null == getProperty("server.max-http-header-size"))
            System.setProperty("server.max-http-header-size", String.valueOf(16384));
        if (null == getProperty("server.jetty.max-http-form-post-size"))
            System.setProperty("server.jetty.max-http-form-post-size", "200000000");
        if (null == getProperty("server.tomcat.max-http-form-post-size"))
            System.setProperty("server.tomcat.max-http-form-post-size", "200000000");
        // Keeps the two register flags in step. mservice.registry.register wins and is copied to
        // the Dubbo key; otherwise the Dubbo value is copied to the mservice key.
        String dp = getProperty("dubbo.registry.register");
        String mp = getProperty("mservice.registry.register");
        if (mp != null) System.setProperty("dubbo.registry.register", mp);
        else if (dp != null) System.setProperty("mservice.registry.register", dp);

        ConfigureWebServerFactory.init();
        // 设置spring autoconfigure.exclude
        setExcludeAutoConfigurations();
        //设置kcommon类注册中心
        setKcommonRegistryCenter();
    }

    /**
     * 设置kcommon类注册中心
     */
    private void setKcommonRegistryCenter() {
        // Reads the JVM property and not the environment. Only the exact string true turns the
        // kcommon registry on.
        String kcommonRegistryEnable = System.getProperty("kregistrycenter.enable");
        if ("true".equals(kcommonRegistryEnable)) {
            System.setProperty("spring.cloud.kcommon.discovery.enabled", "true");
            System.setProperty("spring.cloud.zookeeper.enabled", "false");
            System.setProperty("ribbon.zookeeper.enabled", "false");
            System.setProperty("spring.cloud.zookeeper.discovery.enabled", "false");
            System.setProperty("spring.cloud.nacos.discovery.enabled", "false");
            System.setProperty("eureka.client.enabled", "false");
            System.setProperty("ribbon.eureka.enabled", "false");
            //dubbo微服务不启用kcommon发现
            String rpctype = MserviceAssemblyConfig.MSERVICE_RPC_TYPE;
            // The value written at the top of this block is decided again here: kcommon discovery
            // is off for dubbo and on for every other RPC type.
            if ("dubbo".equals(rpctype)) {
                System.setProperty("spring.cloud.kcommon.discovery.enabled", "false");
            } else {
                System.setProperty("spring.cloud.kcommon.discovery.enabled", "true");
            }
        }
    }

    private void initFeignClientContextPath() {
        // An explicit webserver.context-path is also copied to JETTY_CONTEXT. Without one,
        // JETTY_CONTEXT is used, with a default of ierp.
        String contextPath = System.getProperty("webserver.context-path");
        if (StringUtils.isEmpty(contextPath)) {
            contextPath = System.getProperty("JETTY_CONTEXT", "ierp");
        } else {
            System.setProperty("JETTY_CONTEXT", contextPath);
        }
        // A leading slash is added, so ierp becomes /ierp.
        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }
        System.setProperty("feign.client.context.path", contextPath);
    }

    /**
     * 根据系统参数添加需要去掉的boot自动加载配置类
     */
    private void setExcludeAutoConfigurations() {
        // Off unless the property is the string true (case ignored by parseBoolean).
        boolean bootAutoconfigFilterEnable = Boolean.parseBoolean(System.getProperty("mservice.boot.autoconfig.filter.enable", "false"));
        if (!bootAutoconfigFilterEnable) {
            return;
        }
        Properties prop = new Properties();
        // The properties file is loaded through SpringbootApplicationServer's class loader, and an
        // IOException is rethrown as a KDException with a system error code.
        try (InputStream inStream = SpringbootApplicationServer.class.getClassLoader().getResourceAsStream("exclude-factories.properties")) {
            prop.load(inStream);
            System.setProperty("spring.autoconfigure.exclude",
                    prop.getProperty("exclude.autoconfig.class"));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError, e.getMessage());
        }
    }

    /**
     * 初始化需要扫描的包
     */
    private void initComponentScanBasePackages() {
        //首先添加启动程序的扫包路径
        scanPackages.add(ClassUtils.getPackageName(primarySourceClass.getName()));
        //添加必须的扫描包
        scanPackages.add("kd.bos.mservice.rpc.feign");
        // The list now starts with the primary source's package followed by these two fixed
        // packages, and configured packages are appended after them.
        scanPackages.add("kd.bos.service.invoke.spring");

        //从系统变量中获取扫描包
        String scanPackageClassStr = System.getProperty("spring.bean.scanpackage");
        if (scanPackageClassStr != null && scanPackageClassStr.length() > 0) {
            // Splits on commas or semicolons, and pieces that are blank after trimming are
            // dropped. So a.b,,c.d; adds a.b and c.d, while non-blank pieces are added untrimmed.
            String[] scanPackageClasses = scanPackageClassStr.split(",|;");
            for (String scanPackageClas : scanPackageClasses) {
                if (scanPackageClas.trim().length() > 0) {
                    scanPackages.add(scanPackageClas);
                }
            }
        }
        // The method stops without changing anything when the primary source has no
        // @SpringBootApplication.
        try {
            SpringBootApplication annotation = (SpringBootApplication) primarySourceClass.getDeclaredAnnotation(SpringBootApplication.class);
            if (annotation == null) {
                return;
            }
            // An annotation instance is a JDK proxy whose invocation handler keeps attribute
            // values in the memberValues map. Replacing an entry there changes what
            // scanBasePackages returns for this annotation object.
            InvocationHandler invocationHandler = Proxy.getInvocationHandler(annotation);
            Class<? extends InvocationHandler> clazz = invocationHandler.getClass();
            Field field = clazz.getDeclaredField("memberValues");
            field.setAccessible(true);
            Map<String, Object> map = (Map<String, Object>) field.get(invocationHandler);
            String[] targets = scanPackages.toArray(new String[0]);
            // The configured list replaces any scanBasePackages declared on the class.
            map.put("scanBasePackages", targets);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            throw new KDException(ex, BosErrorCode.systemError, ex.getMessage());
        }


    }

    /**
     * Builds the Feign client base packages: the fixed RPC package, then feign.client.scanpackage
     * entries split as for component scanning, then any basePackages already declared on the
     * annotation.
     */
    private void initFeignClientBasePackages() {
        List<String> packageList = new ArrayList<>();
        packageList.add("kd.bos.mservice.rpc.feign");
        //从系统变量中获取扫描的包
        String scanPackageClassStr = System.getProperty("feign.client.scanpackage");
        if (scanPackageClassStr != null && scanPackageClassStr.length() > 0) {
            String[] scanPackageClasses = scanPackageClassStr.split(",|;");
            for (String scanPackageClas : scanPackageClasses) {
                if (scanPackageClas.trim().length() > 0) {
                    packageList.add(scanPackageClas);
                }
            }
        }
        try {
            EnableFeignClients annotation = (EnableFeignClients) primarySourceClass.getDeclaredAnnotation(EnableFeignClients.class);
            // The method stops without changing anything when the primary source has no
            // @EnableFeignClients.
            if (annotation == null) {
                return;
            }
            InvocationHandler invocationHandler = Proxy.getInvocationHandler(annotation);
            Class<? extends InvocationHandler> clazz = invocationHandler.getClass();
            Field field = clazz.getDeclaredField("memberValues");
            field.setAccessible(true);
            Map<String, Object> map = (Map<String, Object>) field.get(invocationHandler);
            String[] oldBasePackages = (String[]) map.get("basePackages");
            // Declared base packages are kept and appended after the configured ones, so existing
            // entries are never lost.
            if (oldBasePackages.length != 0) {
                Collections.addAll(packageList, oldBasePackages);
            }
            String[] targets = packageList.toArray(new String[0]);
            map.put("basePackages", targets);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            throw new KDException(ex, BosErrorCode.systemError, ex.getMessage());
        }

    }
}
