/*
 * Holds the repeated ReleaseResource annotations of one method. Two or more ReleaseResource
 * annotations on a method are stored inside this container, and getAnnotationsByType unwraps them.
 */
package kd.sdk.lifecycle;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The container of repeated {@link ReleaseResource} annotations.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ReleaseResources {

    ReleaseResource[] value();
}
