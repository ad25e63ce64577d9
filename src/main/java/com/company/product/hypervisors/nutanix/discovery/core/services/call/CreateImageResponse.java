/*
 * Reports the outcome of creating an image: a success flag plus the ids of the created image, its
 * storage container and its VM disk, along with the disk size. The static success() and failed()
 * factories set only the flag, and the caller chains further setters onto the result to add the
 * ids. Every field other than success stays null until it is set.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

public class CreateImageResponse {
    private boolean success;
    private String imageUuid;
    private String storageContainerUuid;
    private String vmDiskId;
    /**
     * Boxed, so it stays null until set, even on a successful response.
     */
    private Long vmDiskSize;

    public boolean isSuccess() {
        return success;
    }

    public CreateImageResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getImageUuid() {
        return imageUuid;
    }

    public CreateImageResponse setImageUuid(String imageUuid) {
        this.imageUuid = imageUuid;
        return this;
    }

    public String getStorageContainerUuid() {
        return storageContainerUuid;
    }

    public CreateImageResponse setStorageContainerUuid(String storageContainerUuid) {
        this.storageContainerUuid = storageContainerUuid;
        return this;
    }

    public String getVmDiskId() {
        return vmDiskId;
    }

    public CreateImageResponse setVmDiskId(String vmDiskId) {
        this.vmDiskId = vmDiskId;
        return this;
    }

    public Long getVmDiskSize() {
        return vmDiskSize;
    }

    public CreateImageResponse setVmDiskSize(Long vmDiskSize) {
        this.vmDiskSize = vmDiskSize;
        return this;
    }

    public static CreateImageResponse success() {
        return new CreateImageResponse().setSuccess(true);
    }

    /**
     * Gives the same state as a plain new CreateImageResponse(), because success already defaults
     * to false and every other field is null.
     */
    public static CreateImageResponse failed() {
        return new CreateImageResponse().setSuccess(false);
    }

    @Override
    public String toString() {
        return "CreateImageResponse{\n" +
                " success=" + success + ",\n" +
                " imageUuid='" + imageUuid + '\'' + ",\n" +
                " storageContainerUuid='" + storageContainerUuid + '\'' + ",\n" +
                " vmDiskId='" + vmDiskId + '\'' + ",\n" +
                " vmDiskSize=" + vmDiskSize + "}";
    }
}
