/*
 * A mutable holder for one drive inside a tape library, as listed under a changer's drives: uuid,
 * path, index, device name, SCSI address and serial number. Chained setters return this for
 * one-expression construction.
 */
package com.company.product.services.tape.core.dto;

public class PhysicalTapeLibraryDriveInfoDto {

    private String uuid;

    private String path;

    /**
     * A boxed Integer, so an unset index stays null and prints as index=null rather than
     * defaulting to 0. Any code that unboxes it has to check for null first.
     */
    private Integer index;

    private String deviceName;

    private String scsiAddress;

    private String serialNumber;

    public PhysicalTapeLibraryDriveInfoDto() { 
    }

    public String getPath() {
        return path;
    }

    /**
     * Set path.
     *
     * @param path path
     */
    public PhysicalTapeLibraryDriveInfoDto setPath(String path) {
        this.path = path;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Set uuid.
     *
     * @param uuid uuid
     */
    public PhysicalTapeLibraryDriveInfoDto setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Integer getIndex() {
        return index;
    }

    public PhysicalTapeLibraryDriveInfoDto setIndex(Integer index) {
        this.index = index;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public PhysicalTapeLibraryDriveInfoDto setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getScsiAddress() {
        return scsiAddress;
    }

    public PhysicalTapeLibraryDriveInfoDto setScsiAddress(String scsiAddress) {
        this.scsiAddress = scsiAddress;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public PhysicalTapeLibraryDriveInfoDto setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    @Override
    public String toString() {
        // Like the changer, it prints without a class-name prefix, so it reads cleanly when nested
        // inside the changer's drives=[...] output. String fields are quoted and index is not.
        return "{uuid='" + uuid + '\''
                + ", path='" + path + '\''
                + ", index=" + index
                + ", deviceName='" + deviceName + '\''
                + ", scsiAddress='" + scsiAddress + '\''
                + ", serialNumber='" + serialNumber + '\'' + '}';
    }

}
