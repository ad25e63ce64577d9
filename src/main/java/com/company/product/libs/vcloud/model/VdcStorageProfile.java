/*
 * Holds an organization VDC storage policy read by VcloudService.getVdcStorageProfile. Limit and
 * used storage are parsed to Long, so a non-numeric value there throws NumberFormatException.
 */
package com.company.product.libs.vcloud.model;

/** A storage policy of an organization VDC */
public class VdcStorageProfile {

    private String id;

    private String name;

    /**
     * The enabled flag stays as the JSON text, such as "true".
     */
    private String enabled;

    private Long limit;

    private Long storageUsedMB;

    /**
     * Set only when the JSON carries this key as an object, with href, id and name; otherwise
     * null. Its type is left unset.
     */
    private ReferenceType providerVdcStorageProfile;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public Long getLimit() {
        return limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public Long getStorageUsedMB() {
        return storageUsedMB;
    }

    public void setStorageUsedMB(Long storageUsedMB) {
        this.storageUsedMB = storageUsedMB;
    }

    public ReferenceType getProviderVdcStorageProfile() {
        return providerVdcStorageProfile;
    }

    public void setProviderVdcStorageProfile(ReferenceType providerVdcStorageProfile) {
        this.providerVdcStorageProfile = providerVdcStorageProfile;
    }
}
