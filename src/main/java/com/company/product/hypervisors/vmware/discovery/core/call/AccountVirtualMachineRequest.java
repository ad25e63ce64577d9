package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Carries a managed object id and its datacenter, both fixed at construction. The two replica
 * flags start false and can only be changed afterwards through their setters.
 */
public class AccountVirtualMachineRequest extends AsyncSupportedRequest {

    private String morId;
    private Datacenter datacenter;
    private boolean isReplica;
    private boolean isRealtimeReplica;

    public AccountVirtualMachineRequest(String morId, Datacenter datacenter) {
        this.morId = morId;
        this.datacenter = datacenter;
    }

    public String getMorId() {
        return morId;
    }

    public Datacenter getDatacenter() {
        return datacenter;
    }

    public boolean isReplica() {
        return isReplica;
    }

    public void setReplica(boolean replica) {
        isReplica = replica;
    }

    public boolean isRealtimeReplica() {
        return isRealtimeReplica;
    }

    public void setRealtimeReplica(boolean realtimeReplica) {
        isRealtimeReplica = realtimeReplica;
    }
}
