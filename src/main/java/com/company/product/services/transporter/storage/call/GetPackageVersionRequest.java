/*
 * Chainable parameter object that selects a package by type, form, OS and architecture. It has the
 * same four fields as GetPackageRequest, without the download flag or listener, and its setters
 * return this.
 */
package com.company.product.services.transporter.storage.call;

import com.company.product.services.transporter.storage.PackageStorageConstants;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@Setter
@Getter
@Accessors(chain = true)
public class GetPackageVersionRequest {
    private PackageStorageConstants.PACKAGE_TYPE packageType;
    private PackageStorageConstants.PACKAGE_FORM packageForm;
    private PackageStorageConstants.PACKAGE_OS packageOs;
    private PackageStorageConstants.PACKAGE_ARCHITECTURE packageArchitecture;
}
