package com.company.product.hypervisors.vcloud.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks which vCenters a Cloud Director (given by the request or the stored item) is attached to.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetVirtualCentersRequest {
    private String host;
    private Integer port;
    private String username;
    private String password;
}
