/*
 * Runtime method annotation that names a lock by namespace and key, with optional timeout and
 * lease values.
 */
package com.dortavik.distributed.annotation;

import com.dortavik.distributed.enums.LockNamespace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Lock {
	/**
	 * Sentinel default meaning timeoutInSeconds or leaseTime was not given.
	 */
	public static final long NOT_DEFINED = Long.MIN_VALUE ;
	LockNamespace ns();
	long timeoutInSeconds() default NOT_DEFINED ;
	String key();
	long leaseTime() default NOT_DEFINED ;
}
