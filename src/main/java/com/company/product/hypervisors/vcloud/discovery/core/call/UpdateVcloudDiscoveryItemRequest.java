/*
 * Collects the discovery item to change and its new settings; Lombok generates a getter and a
 * setter for each field, and chain = true makes every setter return this so calls can be chained.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.api.hypervisors.vcloud.discovery.dto.VcloudDiscoveryItemRequestDto;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Changes to a Cloud Director discovery item; null fields keep their value.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateVcloudDiscoveryItemRequest extends AsyncSupportedRequest {
    private VcloudDiscoveryItem discoveryItem;
    private String name;
    private String host;
    /**
     * Boxed types let null stand apart from a real value, e.g. port null versus port 0, or
     * confirmed null versus false.
     */
    private Integer port;
    private String username;
    private String password;
    private Boolean confirmed;
    private List<VcloudDiscoveryItemRequestDto.VirtualCenterLogin> virtualCenters;
}
