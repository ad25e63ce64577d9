package com.company.product.api.hypervisors.netapp.discovery.dto;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A NetApp cluster to add, or (with its vid) to edit.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NetAppDiscoveryItemRequestDto {

    private String vid;
    private String name;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private NetAppDiscoveryItem.PROTOCOL_TYPE protocolType;
}
