package com.company.product.hypervisors.physical.discovery.core.exception;

import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.i18n.Lang;

/**
 * The machine runs an OS version older than the oldest supported one.
 */
public class BelowSupportedServerVersionException extends PhysicalDiscoveryServiceException {

    public BelowSupportedServerVersionException() {
        super(Lang.get("physical.services.discovery.os.version.below.supported"));
    }
}
