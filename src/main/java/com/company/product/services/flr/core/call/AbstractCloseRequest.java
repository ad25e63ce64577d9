package com.company.product.services.flr.core.call;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Close an item recovery session. {@code force}: close at once, stopping its running operations,
 * instead of waiting for them. An async close runs as {@code accountInfo} (the caller when not set).
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public abstract class AbstractCloseRequest extends AsyncSupportedRequest {

    private String sessionUuid;
    private boolean force;
    private BasicAccountInfo accountInfo;
}
