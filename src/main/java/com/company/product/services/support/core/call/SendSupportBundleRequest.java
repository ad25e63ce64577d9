package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.Getter;
import lombok.ToString;

/**
 * Delivers a generated support bundle to its target. forceSendCallHome sends it to the maker's
 * support server even when its target is an e-mail address.
 */
@Getter
@ToString(callSuper = true)
public class SendSupportBundleRequest extends AsyncSupportedRequest {

    private final SupportBundle supportBundle;
    private final boolean forceSendCallHome;

    public SendSupportBundleRequest(SupportBundle supportBundle, boolean forceSendCallHome) {
        this.supportBundle = supportBundle;
        this.forceSendCallHome = forceSendCallHome;
    }
}
