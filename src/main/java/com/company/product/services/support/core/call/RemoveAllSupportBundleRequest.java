/*
 * Immutable request naming the target whose bundles are all removed; async handling comes from
 * AsyncSupportedRequest.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.Getter;
import lombok.ToString;

/**
 * Removes every support bundle of a target.
 */
@Getter
@ToString(callSuper = true)
public class RemoveAllSupportBundleRequest extends AsyncSupportedRequest {

    /**
     * Final and set only in the constructor; null is accepted without a check.
     */
    private final SupportBundle.TARGET target;

    public RemoveAllSupportBundleRequest(SupportBundle.TARGET target) {
        this.target = target;
    }
}
