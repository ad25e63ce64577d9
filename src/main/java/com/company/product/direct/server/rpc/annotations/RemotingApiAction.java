package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Spring bean as the facade of one or more API interfaces. The RPC router publishes each
 * interface under its simple name (the Ext Direct "action") and calls the bean for it.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemotingApiAction {

    /** The API interfaces this bean serves. */
    Class<?>[] value();

    /**
     * Gson adapters needed to read this action's parameters and write its results, for example for
     * polymorphic DTOs. Each class needs a public no-argument constructor and is a
     * {@link com.google.gson.TypeAdapterFactory}, or a {@link com.google.gson.JsonSerializer},
     * {@link com.google.gson.JsonDeserializer} or {@link com.google.gson.TypeAdapter} of one
     * type (registered for that type and its subtypes).
     */
    Class<?>[] typeAdaptors() default {};
}
