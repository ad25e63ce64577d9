package com.company.product.api.hypervisors.proxmox.discovery.dto;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Proxmox VE host or cluster to add, or (with its vid) to edit.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxDiscoveryItemRequestDto {

    private String vid;
    private String name;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private ProxmoxDiscoveryItem.TYPE type;
    private Integer sshPort;
    private Boolean confirmed;
}
