package com.company.product.api.hypervisors.vcloud.discovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Cloud Director to add, or (with its vid) to edit or to list the vCenters of.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VcloudDiscoveryItemRequestDto {

    private String vid;
    private String name;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private Boolean confirmed;
    /** Logins of the vCenters behind the Cloud Director (an edit only), as getVirtualCenters names them. */
    private List<VirtualCenterLogin> virtualCenters;

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class VirtualCenterLogin {
        private String vcloudUuid;
        private String username;
        private String password;
    }
}
