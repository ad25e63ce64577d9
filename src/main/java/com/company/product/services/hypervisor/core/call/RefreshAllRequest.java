package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.ToString;

/**
 * Refresh every discovery item of every hypervisor type (the periodic inventory refresh). The chained
 * setters keep the request's type.
 */
@ToString(callSuper = true)
public class RefreshAllRequest extends AsyncSupportedRequest {

    @Override
    public RefreshAllRequest setAsync(boolean async) {
        super.setAsync(async);
        return this;
    }

    @Override
    public RefreshAllRequest setSkipOnLockFail(boolean skipOnLockFail) {
        super.setSkipOnLockFail(skipOnLockFail);
        return this;
    }
}
