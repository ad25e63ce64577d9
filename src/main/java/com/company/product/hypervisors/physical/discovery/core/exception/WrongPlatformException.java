package com.company.product.hypervisors.physical.discovery.core.exception;

import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.i18n.Lang;

/**
 * The machine runs another OS family (Windows or Linux) than its discovery item was added for.
 */
public class WrongPlatformException extends PhysicalDiscoveryServiceException {

    public WrongPlatformException() {
        super(Lang.get("physical.services.discovery.wrong.platform"));
    }
}
