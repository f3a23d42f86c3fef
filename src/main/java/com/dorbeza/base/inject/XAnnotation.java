/*
 * Carries a layout ID (default -1) and a required flag (default false) on a type or a field, kept
 * for reading at run time.
 */
package com.dorbeza.base.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface XAnnotation {

    int layoutId() default -1;
    boolean required() default false;
}
