package com.company.product.hypervisors.vcloud.discovery.core.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The vCenters attached to a Cloud Director: name, address and whether a login is stored.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetVirtualCentersResponse {

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class VirtualCenterInfo {
        private String vcloudUuid;
        private String name;
        private String host;
        private boolean credentialsSet;
    }

    private List<VirtualCenterInfo> virtualCenters = new ArrayList<>();
}
