package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.hypervisors.physical.bmr.core.integration.BmrDownloadTransporterPackageIntegration;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.util.logging.Alerter;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Prepares the bare metal recovery image (the Linux x86_64 ISO the recovered machine boots from)
 * in the package storage: the image of this product version is fetched through the BMR package
 * download, which runs as one registered operation at a time.
 */
@Component
public class PatchBmrImageOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private PackageStorageService packageStorageService;

    @Autowired
    private BmrDownloadTransporterPackageIntegration bmrDownloadTransporterPackageIntegration;

    /**
     * The uuid of the operation the image preparation runs under (the BMR image download), so that
     * an activity can follow it.
     */
    public String getOperationUuid() {
        return bmrDownloadTransporterPackageIntegration.getOperationUuid();
    }

    /**
     * Makes the image available in the package storage, downloading it when needed. Fails when no
     * image is there afterwards; a failed download keeps an image that is already there.
     */
    public File prepareImage() throws PackageStorageException {
        GetPackageRequest request = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.BARE_METAL_RECOVERY_IMAGE)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ISO)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setDownload(true)
                .setProgressListener(ProgressListener.create(0, 100, null));
        File image = packageStorageService.getPackage(request).getPackageFile();
        alerter.info("Bare metal recovery image prepared: " + image.getName());
        return image;
    }
}
