/*
 * Mutable request with Lombok chained setters that carries edits to a stored VMware discovery
 * item.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Changes to a vCenter or ESXi discovery item; null fields keep their value.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateVmwareDiscoveryItemRequest extends AsyncSupportedRequest {
    /**
     * The stored item the edits apply to; the other fields hold the new values.
     */
    private VmwareDiscoveryItem discoveryItem;
    private String name;
    private String host;
    /**
     * Unlike the create request, which starts at 443, this has no default, so an unset port stays
     * null.
     */
    private Integer port;
    private String username;
    private String password;
    private String proxyTransporterVid;
}
