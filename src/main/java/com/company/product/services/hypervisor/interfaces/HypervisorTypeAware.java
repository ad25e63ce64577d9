package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;

/**
 * An item that knows the hypervisor (or platform) type it belongs to.
 */
public interface HypervisorTypeAware {

    CommonConstants.HvType getHvType();
}
