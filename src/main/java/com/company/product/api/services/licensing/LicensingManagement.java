package com.company.product.api.services.licensing;

import com.company.product.api.services.licensing.dto.LicensingStateDto;

import java.io.File;

/**
 * Licensing requests of the web console.
 */
public interface LicensingManagement {

    /**
     * The licensing state of the current tenant.
     */
    LicensingStateDto getStateSnapshot() throws LicensingManagementException;

    /**
     * Verifies and installs an uploaded licence file. A file that cannot be verified is refused.
     */
    void installLicense(File licenseFile) throws LicensingManagementException;

    /**
     * The plain-text licensing report: hosts and sockets, tenants' allocations, licensed units per job.
     */
    String getExpertLicensingReport() throws LicensingManagementException;
}
