/*
 * Immutable request carrying the single bundle to remove along with its file; async handling is
 * inherited.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.Getter;
import lombok.ToString;

/**
 * Removes a support bundle with its file.
 */
@Getter
@ToString(callSuper = true)
public class RemoveSupportBundleRequest extends AsyncSupportedRequest {

    /**
     * Final and assigned only by the constructor, which does not reject null.
     */
    private final SupportBundle supportBundle;

    public RemoveSupportBundleRequest(SupportBundle supportBundle) {
        this.supportBundle = supportBundle;
    }
}
