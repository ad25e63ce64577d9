package com.company.product.services.licensing.instrumentation;

import com.company.product.api.licensing.LicensingConstants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The method may run only when the licence allows it: at least one of the properties must have
 * the value at the same position (LicensedAspect enforces it).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Licensed {

    LicensingConstants.PROPERTY[] property();

    boolean[] value();
}
