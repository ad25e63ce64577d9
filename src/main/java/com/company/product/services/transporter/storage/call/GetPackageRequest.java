/*
 * Mutable, chainable parameter object that says which package to fetch. Lombok generates a
 * no-argument constructor, getters, and setters that return this, so a request is built as new
 * GetPackageRequest().setPackageType(...).setPackageOs(...).
 */
package com.company.product.services.transporter.storage.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.storage.PackageStorageConstants;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@Setter
@Getter
@Accessors(chain = true)
public class GetPackageRequest {
    private PackageStorageConstants.PACKAGE_TYPE packageType;
    private PackageStorageConstants.PACKAGE_FORM packageForm;
    private PackageStorageConstants.PACKAGE_OS packageOs;
    private PackageStorageConstants.PACKAGE_ARCHITECTURE packageArchitecture;
    /**
     * This is a primitive, so it stays false unless it is set.
     */
    private boolean download;
    private ProgressListener progressListener;
}
