package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Cloud Director to add: its address, port and system administrator login.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateVcloudDiscoveryItemRequest extends AsyncSupportedRequest {
    private String name;
    private String host;
    private Integer port = 443;
    private String username;
    private String password;
}
