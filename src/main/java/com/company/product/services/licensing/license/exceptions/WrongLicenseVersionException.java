package com.company.product.services.licensing.license.exceptions;

/**
 * The licence was issued for a product version this installation cannot use.
 */
public class WrongLicenseVersionException extends Exception {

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
