package com.company.product.services.event.annotations;

import com.company.product.services.event.PlatformEventConstants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an event class: its fixed uuid and id (the event name stored and shown), whether it is
 * transient (only dispatched to listeners, never stored), silent (not even logged), critical,
 * unique (a new one replaces an earlier undismissed one of the same name and parameters),
 * dismissible, tied to jobs, and the severities it may be raised with.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventObject {

	String uuid();

	String id() default "";

	boolean isTransient() default false;

	boolean isSilent() default false;

	boolean isCritical() default false;

	boolean unique() default false;

	boolean dismissible() default true;

	boolean supportsJobs() default false;

	PlatformEventConstants.SEVERITY[] supportedSeverities() default {
			PlatformEventConstants.SEVERITY.DEBUG,
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.WARNING,
			PlatformEventConstants.SEVERITY.ERROR
	};
}
