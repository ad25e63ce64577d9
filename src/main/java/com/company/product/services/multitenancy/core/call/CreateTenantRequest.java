/*
 * Carries the data for creating a tenant: contact fields, labels and per-resource allocation
 * counts. Lombok generates the accessors, and its chained setters return this, so a request can be
 * built in one expression.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.dto.Pair;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateTenantRequest {
    /**
     * Lombok names this field's accessors isRemoteTenant() and setRemoteTenant(...), dropping the
     * is prefix from the setter.
     */
    private boolean isRemoteTenant;

    private String name;
    private String email;
    private String website;
    private String address;
    private String phone;
    private boolean showName;

    private List<Pair<Long, String>> labels;

    private int allocated;

    private int allocatedProtectedVms;
    private int allocatedForRtr;
    private int allocatedProtectedVmsForRtr;

    private int allocatedForMonitoring;
    private int allocatedEc2Instance;
    private int allocatedPhysicalServer;
    private int allocatedPhysicalWorkstation;
    private int allocatedOffice365User;
    private int allocatedOracleDatabase;
    private int allocatedMonitoredVm;
    /**
     * Boxed, so unlike the int counts these two stay null when never set.
     */
    private Long allocatedNasSize;
    private Long allocatedNasSizeSubscription;
    private Map tempInventoryNodes;
}
