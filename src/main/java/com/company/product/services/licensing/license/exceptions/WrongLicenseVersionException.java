package com.company.product.services.licensing.license.exceptions;

/**
 * The licence was issued for a product version this installation cannot use. Unchecked: callers
 * name it in their catch clauses whether or not the version is compared at that point.
 */
public class WrongLicenseVersionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String licenseVersion;

    public WrongLicenseVersionException(String licenseVersion) {
        super(licenseVersion);
        this.licenseVersion = licenseVersion;
    }

    public String getLicenseVersion() {
        return licenseVersion;
    }
}
