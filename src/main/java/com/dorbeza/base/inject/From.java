/*
 * Field marker holding a view resource ID that InjectUtils reads at run time. The default -1 is
 * skipped.
 */
package com.dorbeza.base.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface From {
	int value() default -1;
}
