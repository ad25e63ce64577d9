/*
 * Describes a remote method call whose result is awaited: action, method name, tenant uuid,
 * varargs arguments, a converter from the raw result type R to T, and a maximum wait time that
 * defaults to 0. Every setter returns the instance for chaining.
 */
package com.company.product.services.msp.msp.core.call;

import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
@Setter
public class InvokeMethodSyncRequest<R,T> {
    private String action;
    private String methodName;
    private String tenantUuid;
    private Function<R,T> converter;
    private Object[] parameters;

    private int maxWaitTime = 0;

    public InvokeMethodSyncRequest<R,T> setParameters(Object... parameters){
        this.parameters = parameters;
        return this;
    }
}
