/*
 * A mutable holder for one standalone tape drive that is not part of a library. It stores the
 * device name, address, serial number, path, index and uuid, and setters return this for chaining.
 */
package com.company.product.services.tape.core.dto;

public class PhysicalTapeStandaloneDriveInfoDto {

    private String deviceName;

    /**
     * Named address here, whereas the library DTOs name the same kind of field scsiAddress; code
     * that maps between these classes has to pair the fields by hand.
     */
    private String address;

    private String serialNumber;

    private String path;

    /**
     * Boxed Integer, so null means the index was never set.
     */
    private Integer index;

    private String uuid;

    public PhysicalTapeStandaloneDriveInfoDto() { 
    }

    public String getDeviceName() {
        return deviceName;
    }

    public PhysicalTapeStandaloneDriveInfoDto setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public PhysicalTapeStandaloneDriveInfoDto setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public PhysicalTapeStandaloneDriveInfoDto setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public String getPath() {
        return path;
    }

    public PhysicalTapeStandaloneDriveInfoDto setPath(String path) {
        this.path = path;
        return this;
    }

    public Integer getIndex() {
        return index;
    }

    public PhysicalTapeStandaloneDriveInfoDto setIndex(Integer index) {
        this.index = index;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public PhysicalTapeStandaloneDriveInfoDto setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String toString() {
        // Unlike the library DTOs, the output starts with the class name, because this object is
        // printed on its own rather than nested inside another DTO.
        return "PhysicalTapeStandaloneDriveInfoDto{"
                + "deviceName='" + deviceName + '\''
                + ", address='" + address + '\''
                + ", serialNumber='" + serialNumber + '\''
                + ", path='" + path + '\''
                + ", index=" + index
                + ", uuid='" + uuid + '\'' + '}';
    }

}
