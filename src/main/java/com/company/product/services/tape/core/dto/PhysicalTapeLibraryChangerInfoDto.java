/*
 * A mutable holder describing one physical tape library changer as found on a host: its path,
 * uuid, device name, SCSI address, serial number and the drives that belong to it. Setters return
 * this so a caller can build an instance in one chained expression.
 */
package com.company.product.services.tape.core.dto;

import java.util.List;

public class PhysicalTapeLibraryChangerInfoDto {

    private String path;

    private String uuid;

    private String deviceName;

    private String scsiAddress;

    private String serialNumber;

    /**
     * The list is stored and returned as the same reference passed to setDrives; a caller that
     * changes that list later also changes what this object reports. It stays null until setDrives
     * is called.
     */
    private List<PhysicalTapeLibraryDriveInfoDto> drives;

    public PhysicalTapeLibraryChangerInfoDto() { 
    }

    public String getDeviceName() {
        return deviceName;
    }

    public PhysicalTapeLibraryChangerInfoDto setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getScsiAddress() {
        return scsiAddress;
    }

    public PhysicalTapeLibraryChangerInfoDto setScsiAddress(String scsiAddress) {
        this.scsiAddress = scsiAddress;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public PhysicalTapeLibraryChangerInfoDto setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public String getPath() {
        return path;
    }

    public PhysicalTapeLibraryChangerInfoDto setPath(String path) {
        this.path = path;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public PhysicalTapeLibraryChangerInfoDto setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public List<PhysicalTapeLibraryDriveInfoDto> getDrives() {
        return drives;
    }

    public PhysicalTapeLibraryChangerInfoDto setDrives(
            List<PhysicalTapeLibraryDriveInfoDto> drives) {
        this.drives = drives;
        return this;
    }

    @Override
    public String toString() {
        // Prints without a class-name prefix. The drives list is appended through the list's own
        // toString, which calls each PhysicalTapeLibraryDriveInfoDto.toString, so a changer with
        // two drives prints as drives=[{uuid=...}, {uuid=...}].
        return "{path='" + path + '\''
                + ",uuid='" + uuid + '\''
                + ",deviceName='" + deviceName + '\''
                + ",scsiAddress='" + scsiAddress + '\''
                + ",serialNumber='" + serialNumber + '\''
                + ",drives=" + drives
                + '}';
    }

}
