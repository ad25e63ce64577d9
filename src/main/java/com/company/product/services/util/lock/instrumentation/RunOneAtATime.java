package com.company.product.services.util.lock.instrumentation;

import com.company.product.services.util.lock.LockingConstants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated method runs in one thread at a time per tenant ({@link RunOneAtATimeAspect}): a
 * call made while another runs fails with a LockServiceException naming the reason.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RunOneAtATime {

	LockingConstants.LOCK_REASON reason();
}
