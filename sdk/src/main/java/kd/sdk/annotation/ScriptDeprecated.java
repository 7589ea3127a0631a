package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 脚本API标识为弃用的标注 <br/>
 *
 * <p>注意： <br/>
 * 1.用于标识不建议使用的api比如类、方法、构造方法等；<br/>
 * 2.若标注在类上表示整个类都不建议使用；标注在方法上表示该方法不建议使用；<br/>
 */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ScriptDeprecated {

}
