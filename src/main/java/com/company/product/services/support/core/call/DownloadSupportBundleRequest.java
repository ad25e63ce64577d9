/*
 * Immutable request naming the bundle whose generated file should be returned as a File.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.Getter;
import lombok.ToString;

/**
 * Asks for the file of a generated support bundle.
 */
@Getter
@ToString(callSuper = true)
public class DownloadSupportBundleRequest extends AbstractRequest {

    /**
     * Set only by the constructor, which does not check for null.
     */
    private final SupportBundle supportBundle;

    public DownloadSupportBundleRequest(SupportBundle supportBundle) {
        this.supportBundle = supportBundle;
    }
}
