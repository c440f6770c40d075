/*
 * Marks methods whose thrown exceptions should be logged, emailed as an alert, then rethrown to
 * the caller.
 */
package com.dortavik.distributed.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface AlertOnFailure {}
