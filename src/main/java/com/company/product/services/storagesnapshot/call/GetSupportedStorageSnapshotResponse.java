/*
 * Reports whether a storage can take storage-level snapshots, and carries the identifiers needed
 * to act on it. The static factories build one of three outcomes. UNSUPPORTED holds at most a
 * reason. INACCESSIBLE holds the storage identity plus a reason. SUPPORTED holds the identity plus
 * a host id. Every setter returns this so the factories can chain, and isSupported,
 * hasStorageMapping and getStorageSnapshotUuid all derive their answers from the result together
 * with the stored vid.
 */
package com.company.product.services.storagesnapshot.call;

import com.company.product.constants.CommonConstants.StorageSnapshotDeviceType;

import org.apache.commons.lang3.StringUtils;

public class GetSupportedStorageSnapshotResponse {
    public enum RESULT {SUPPORTED, UNSUPPORTED, INACCESSIBLE}

    public RESULT getResult() {
        return result;
    }

    private RESULT result;

    public GetSupportedStorageSnapshotResponse(RESULT result) {
        this.result = result;
    }

    private String storageVid;

    public String getStorageVid() {
        return storageVid;
    }

    public GetSupportedStorageSnapshotResponse setStorageVid(String storageVid) {
        this.storageVid = storageVid;
        return this;
    }

    private String storageName;

    public String getStorageName() {
        return storageName;
    }

    public GetSupportedStorageSnapshotResponse setStorageName(String storageName) {
        this.storageName = storageName;
        return this;
    }

    private StorageSnapshotDeviceType storageType;

    public StorageSnapshotDeviceType getStorageType() {
        return storageType;
    }

    public GetSupportedStorageSnapshotResponse setStorageType(StorageSnapshotDeviceType storageType) {
        this.storageType = storageType;
        return this;
    }

    private String hypervisorStorageVid;

    public String getHypervisorStorageVid() {
        return hypervisorStorageVid;
    }

    public GetSupportedStorageSnapshotResponse setHypervisorStorageVid(String hypervisorStorageVid) {
        this.hypervisorStorageVid = hypervisorStorageVid;
        return this;
    }

    private String reason;

    public String getReason() {
        return reason;
    }

    public GetSupportedStorageSnapshotResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * Set only by the supported factory; UNSUPPORTED and INACCESSIBLE responses leave it null.
     */
    private String hostMorId;

    public String getHostMorId() {
        return hostMorId;
    }

    public GetSupportedStorageSnapshotResponse setHostMorId(final String hostMorId) {
        this.hostMorId = hostMorId;
        return this;
    }

    /**
     * Both conditions are needed, so supported(type, null, ...) or supported(type, "", ...) still
     * reports false here and makes getStorageSnapshotUuid return null.
     */
    public boolean isSupported() {
        return result.equals(RESULT.SUPPORTED) && StringUtils.isNotEmpty(getStorageVid());
    }

    public static GetSupportedStorageSnapshotResponse notSupported() {
        return new GetSupportedStorageSnapshotResponse(RESULT.UNSUPPORTED);
    }
    /**
     * True for a usable SUPPORTED response or for any INACCESSIBLE one. The storage is then known
     * even if it cannot be reached, while UNSUPPORTED gives false. INACCESSIBLE passes without the
     * non-empty vid check that isSupported applies.
     */
    public boolean hasStorageMapping() {
        return isSupported() || RESULT.INACCESSIBLE.equals(this.result);
    }

    public static GetSupportedStorageSnapshotResponse notSupported(String reason) {
        return new GetSupportedStorageSnapshotResponse(RESULT.UNSUPPORTED).setReason(reason);
    }

    /**
     * Keeps the same identity fields as supported but swaps hostMorId for a reason, since the
     * storage is known but could not be reached.
     */
    public static GetSupportedStorageSnapshotResponse notSupportedByStorageInaccessible(StorageSnapshotDeviceType storageType,
                                                                                        String storageVid, String storageName, String hypervisorStorageVid, String reason) {
        return new GetSupportedStorageSnapshotResponse(RESULT.INACCESSIBLE)
                .setStorageType(storageType)
                .setStorageVid(storageVid)
                .setStorageName(storageName)
                .setHypervisorStorageVid(hypervisorStorageVid)
                .setReason(reason);
    }

    public static GetSupportedStorageSnapshotResponse supported(StorageSnapshotDeviceType storageType, String storageVid, String storageName,
                                                                String hypervisorStorageVid, String hostMorId) {
        return new GetSupportedStorageSnapshotResponse(RESULT.SUPPORTED)
                .setStorageType(storageType)
                .setStorageVid(storageVid)
                .setStorageName(storageName)
                .setHypervisorStorageVid(hypervisorStorageVid)
                .setHostMorId(hostMorId);
    }
    /**
     * Joins the storage type's enum constant name and the storage vid with a hyphen, so a vid of
     * vol7 yields that constant's name followed by -vol7. Any response that fails isSupported
     * yields null.
     */
    public String getStorageSnapshotUuid() {
        return isSupported() ? getStorageType().name() + "-" + getStorageVid() : null;
    }
}
