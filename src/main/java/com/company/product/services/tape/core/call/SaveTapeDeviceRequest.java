/*
 * A mutable request object that carries the settings for saving a tape device: identity (id, name,
 * uuid), device location on the host (path, deviceName), the transporter, compression and block
 * size, and the ids of the online location, media pool and offline location. Callers fill it
 * through chained setters and read it back through getters. It holds no logic beyond that and a
 * toString that prints every field.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * The class is abstract but declares no abstract methods, so it is used only through subclasses;
 * every member here is concrete.
 */
public abstract class SaveTapeDeviceRequest {

    private Long id;

    private String name;

    private String uuid;

    private String path;

    private String deviceName;

    private Long transporterId;

    private TapeDevice.TAPE_COMPRESSION compression;

    /**
     * A primitive int, unlike the other fields, so an unset block size reads as 0 rather than
     * null; callers cannot tell "not given" from an explicit 0.
     */
    private int blockSize;

    private Long locationId;

    private Long mediaPoolId;

    private Long offlineLocationId;

    public SaveTapeDeviceRequest() {
    }

    public Long getId() {
        return id;
    }

    /**
     * Each setter returns this, typed as the base class. In a chain such as new
     * Sub().setId(1L).setName("x"), every call after the first sees only SaveTapeDeviceRequest, so
     * a subclass-only setter must be called before the chain starts.
     */
    public SaveTapeDeviceRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public SaveTapeDeviceRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public SaveTapeDeviceRequest setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getPath() {
        return path;
    }

    public SaveTapeDeviceRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public SaveTapeDeviceRequest setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public Long getTransporterId() {
        return transporterId;
    }

    public SaveTapeDeviceRequest setTransporterId(Long transporterId) {
        this.transporterId = transporterId;
        return this;
    }

    public TapeDevice.TAPE_COMPRESSION getCompression() {
        return compression;
    }

    public SaveTapeDeviceRequest setCompression(TapeDevice.TAPE_COMPRESSION compression) {
        this.compression = compression;
        return this;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public SaveTapeDeviceRequest setBlockSize(int blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public Long getLocationId() {
        return locationId;
    }

    public SaveTapeDeviceRequest setLocationId(Long locationId) {
        this.locationId = locationId;
        return this;
    }

    public Long getMediaPoolId() {
        return mediaPoolId;
    }

    public SaveTapeDeviceRequest setMediaPoolId(Long mediaPoolId) {
        this.mediaPoolId = mediaPoolId;
        return this;
    }

    public Long getOfflineLocationId() {
        return offlineLocationId;
    }

    public SaveTapeDeviceRequest setOfflineLocationId(Long offlineLocationId) {
        this.offlineLocationId = offlineLocationId;
        return this;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the rest are not, so an unset name prints
        // as name='null' while an unset transporterId prints as transporterId=null.
        return "SaveTapeDeviceRequest{"
                + "id=" + id
                + ", name='" + name + '\''
                + ", uuid='" + uuid + '\''
                + ", path='" + path + '\''
                + ", deviceName='" + deviceName + '\''
                + ", transporterId=" + transporterId
                + ", compression=" + compression
                + ", blockSize=" + blockSize
                + ", locationId=" + locationId
                + ", mediaPoolId=" + mediaPoolId
                + ", offlineLocationId=" + offlineLocationId
                + '}';
    }

}
