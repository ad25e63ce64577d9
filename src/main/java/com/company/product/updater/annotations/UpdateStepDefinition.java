package com.company.product.updater.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an {@link com.company.product.updater.AbstractUpdateStep} and names the product versions
 * it upgrades between. The updater runs a step when the product is updated from a version older
 * than {@link #to()} to a version at least {@link #to()}, steps in the order of their versions.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpdateStepDefinition {

    /** The version the step upgrades from, e.g. "11.1.0". */
    String from();

    /** The version the step upgrades to, e.g. "11.2.0". */
    String to();

    /** What the step does, for the update log. */
    String description() default "";
}
