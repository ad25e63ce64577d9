package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * A VM just created in a vApp (e.g. by a recovery), given by its MOR id on the backing vCenter,
 * to be stored in the inventory.
 */
public class AccountVirtualMachineRequest extends AsyncSupportedRequest {

    private final String morId;
    private final Vapp vapp;

    public AccountVirtualMachineRequest(String morId, Vapp vapp) {
        this.morId = morId;
        this.vapp = vapp;
    }

    public String getMorId() {
        return morId;
    }

    public Vapp getVapp() {
        return vapp;
    }
}
