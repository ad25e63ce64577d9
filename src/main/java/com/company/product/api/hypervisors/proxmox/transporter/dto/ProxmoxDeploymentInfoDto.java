/*
 * Identifies the Proxmox host a transporter serves, by both its host name and its vid. Lombok
 * supplies chained accessors.
 */
package com.company.product.api.hypervisors.proxmox.transporter.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The Proxmox host a transporter serves.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ProxmoxDeploymentInfoDto {

    private String proxmoxHostname;
    private String proxmoxHostVid;
}
