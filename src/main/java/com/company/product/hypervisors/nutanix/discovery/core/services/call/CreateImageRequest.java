/*
 * Collects the inputs for creating an image: name, description, source disk URL and checksum,
 * target storage container, the owning discovery item, a progress listener, and an optional local
 * file with a flag for uploading it. Every setter returns this, so a request can be built in one
 * chained expression and read back through the getters. No field is checked or required here, so
 * any value the caller leaves unset stays null and isUploadFile stays false.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

public class CreateImageRequest {

    private String imageName;
    private String description;
    private String diskUrl;
    private String diskChecksum;
    private String storageContainerUuid;
    private NutanixDiscoveryItem discoveryItem;
    /**
     * Only stored and returned here, and this class never calls it itself.
     */
    private ProgressListener progressListener;
    private File imageFile;
    /**
     * Defaults to false, and with the getter isUploadFile and the setter setUploadFile, bean-style
     * tools see a property named uploadFile.
     */
    private boolean isUploadFile;

    public String getImageName() {
        return imageName;
    }

    public CreateImageRequest setImageName(String imageName) {
        this.imageName = imageName;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateImageRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDiskUrl() {
        return diskUrl;
    }

    public CreateImageRequest setDiskUrl(String diskUrl) {
        this.diskUrl = diskUrl;
        return this;
    }

    public String getDiskChecksum() {
        return diskChecksum;
    }

    public CreateImageRequest setDiskChecksum(String diskChecksum) {
        this.diskChecksum = diskChecksum;
        return this;
    }

    public String getStorageContainerUuid() {
        return storageContainerUuid;
    }

    public CreateImageRequest setStorageContainerUuid(String storageContainerUuid) {
        this.storageContainerUuid = storageContainerUuid;
        return this;
    }

    public NutanixDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public CreateImageRequest setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public CreateImageRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public File getImageFile() {
        return imageFile;
    }

    public CreateImageRequest setImageFile(File imageFile) {
        this.imageFile = imageFile;
        return this;
    }

    public boolean isUploadFile() {
        return isUploadFile;
    }

    public CreateImageRequest setUploadFile(boolean uploadFile) {
        isUploadFile = uploadFile;
        return this;
    }

    /**
     * Leaves out discoveryItem and progressListener, and prints imageFile as its absolute path; a
     * null file prints as 'null' in quotes instead of throwing.
     */
    @Override
    public String toString() {
        return "CreateImageRequest{\n" +
                " imageName='" + imageName + '\'' + ",\n" +
                " description='" + description + '\'' + ",\n" +
                " diskUrl='" + diskUrl + '\'' + ",\n" +
                " diskChecksum='" + diskChecksum + '\'' + ",\n" +
                " storageContainerUuid='" + storageContainerUuid + '\'' + ",\n" +
                " imageFile='" + (imageFile == null ? null : imageFile.getAbsoluteFile()) + '\'' + ",\n" +
                " isUploadFile='" + isUploadFile + '\'' + "}";
    }
}
