/*
 * Checks that the default methods of NacosConfigService answer with fixed values and call no
 * abstract method. The proxy runs default methods through InvocationHandler.invokeDefault and
 * makes every other method throw UnsupportedOperationException. A default that delegated would
 * therefore fail the test with that exception.
 */
package kd.bos.nacos;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class NacosConfigServiceTest {

    @Test
    void defaultMethodsAnswerWithoutWork() throws Exception {
        // every method that is not a default fails, so a default that delegated would show
        NacosConfigService service = (NacosConfigService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NacosConfigService.class}, (proxy, method, args) -> {
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        // The default getConfigAndSignListener returns null without reading any config.
        assertNull(service.getConfigAndSignListener("id", "group", 1000L, null));
        // All four publish defaults, with and without type and CAS, return false.
        assertFalse(service.publishConfig("id", "group", "content"));
        assertFalse(service.publishConfig("id", "group", "content", "yaml"));
        assertFalse(service.publishConfigCas("id", "group", "content", "md5"));
        assertFalse(service.publishConfigCas("id", "group", "content", "md5", "yaml"));
        // getConfig is not a default, so it throws, which shows that the proxy really rejects
        // non-default methods.
        assertThrows(UnsupportedOperationException.class, () -> service.getConfig("id", "group"));
    }
}
