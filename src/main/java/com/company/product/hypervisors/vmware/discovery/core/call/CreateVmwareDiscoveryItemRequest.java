package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A new vCenter or ESXi host to add: its address, port, credentials and, optionally, the
 * transporter that relays the connection.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateVmwareDiscoveryItemRequest extends AsyncSupportedRequest {
    private String name;
    private String host;
    private Integer port = 443;
    private String username;
    private String password;
    private VmwareDiscoveryItem.TYPE type;
    private String proxyTransporterVid;
}
