package com.company.product.services.rts.msad.core.call;

import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

/**
 * The parameters of the script starting or stopping the Active Directory service on a domain
 * controller ({@code method} "StartInstance" or "StopInstance").
 */
public class MsAdInstanceRequest extends ScriptRequest<MsAdInstanceRequest> {

    private String method;

    public String getMethod() {
        return method;
    }

    public MsAdInstanceRequest setMethod(String method) {
        this.method = method;
        return this;
    }
}
