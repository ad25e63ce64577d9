/*
 * Carries a provider VDC storage policy read by VcloudService.getProviderVdcStorageProfile. Both
 * capacities are kept exactly as the JSON gives them, so callers parse them, and each is null when
 * its key is absent.
 */
package com.company.product.libs.vcloud.model;

/** A storage policy of a provider VDC with its capacity in MB (as text) */
public class ProviderVdcStorageProfile {

    private String id;

    private String name;

    private String capacityTotal;

    private String capacityUsed;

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

    public String getCapacityTotal() {
        return capacityTotal;
    }

    public void setCapacityTotal(String capacityTotal) {
        this.capacityTotal = capacityTotal;
    }

    public String getCapacityUsed() {
        return capacityUsed;
    }

    public void setCapacityUsed(String capacityUsed) {
        this.capacityUsed = capacityUsed;
    }
}
