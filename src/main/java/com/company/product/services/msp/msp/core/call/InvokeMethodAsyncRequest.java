/*
 * Holds the action, method name, tenant uuid and arguments for a remote method call whose result
 * is not awaited; setters return the instance, and arguments are passed as varargs.
 */
package com.company.product.services.msp.msp.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
@Setter
public class InvokeMethodAsyncRequest<R> {
    private String action;
    private String methodName;
    private String tenantUuid;

    private Object[] parameters;
    public InvokeMethodAsyncRequest<R> setParameters(Object... parameters){
        this.parameters = parameters;
        return this;
    }
}
