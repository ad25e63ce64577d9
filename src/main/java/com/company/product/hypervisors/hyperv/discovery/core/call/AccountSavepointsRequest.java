package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Savepoints just created for Hyper-V VMs, to be linked to the VMs they protect.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountSavepointsRequest extends AsyncSupportedRequest {
    private List<Savepoint> savepoints = new ArrayList<>();

    public AccountSavepointsRequest() {
    }

    public AccountSavepointsRequest(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
    }
}
