package com.company.product.hypervisors.physical.discovery.core.exception;

import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.i18n.Lang;

/**
 * The machine runs an OS version newer than the newest supported one.
 */
public class AboveSupportedServerVersionException extends PhysicalDiscoveryServiceException {

    public AboveSupportedServerVersionException() {
        super(Lang.get("physical.services.discovery.os.version.above.supported"));
    }
}
