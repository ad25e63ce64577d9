/*
 * Exception whose localized message names the unsupported OS.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.i18n.Lang;

/**
 * The machine's OS is not supported.
 */
public class OsNotSupportedException extends PhysicalDiscoveryServiceException {

    /**
     * osName is passed to Lang.get as the argument of the message key.
     */
    public OsNotSupportedException(String osName) {
        super(Lang.get("physical.services.discovery.os.not.supported", osName));
    }
}
