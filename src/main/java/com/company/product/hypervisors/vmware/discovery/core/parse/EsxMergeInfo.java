package com.company.product.hypervisors.vmware.discovery.core.parse;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;

/**
 * An ESXi host that was added on its own and is now found under a vCenter: the stored standalone
 * host and the MOR id it has in the vCenter, so the refresh moves it instead of adding a copy.
 */
public class EsxMergeInfo {

    private final EsxHost standaloneHost;
    private final String vcHostMorId;

    public EsxMergeInfo(EsxHost standaloneHost, String vcHostMorId) {
        this.standaloneHost = standaloneHost;
        this.vcHostMorId = vcHostMorId;
    }

    public EsxHost getStandaloneHost() {
        return standaloneHost;
    }

    public String getVcHostMorId() {
        return vcHostMorId;
    }

    @Override
    public String toString() {
        return "EsxMergeInfo{standaloneHost=" + standaloneHost + ", vcHostMorId='" + vcHostMorId + "'}";
    }
}
