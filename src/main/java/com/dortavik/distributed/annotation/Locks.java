/*
 * Runtime method annotation that groups several Lock annotations, holding none by default.
 */
package com.dortavik.distributed.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Locks {
	Lock[] value() default {};
}
