package com.company.product.services.licensing.core.exception;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;

import java.util.List;

/**
 * The units in use exceed a limit of the licence to install. Carries the usage of every unit kind
 * in use, so the refusal can show the whole picture.
 */
public class LicenseUsageLimitsExceededException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    private final List<ProtectedUsageLimitInfo> protectedItemInfos;

    public LicenseUsageLimitsExceededException(List<ProtectedUsageLimitInfo> protectedItemInfos) {
        super(String.valueOf(protectedItemInfos));
        this.protectedItemInfos = protectedItemInfos;
    }

    public List<ProtectedUsageLimitInfo> getProtectedItemInfos() {
        return protectedItemInfos;
    }
}
