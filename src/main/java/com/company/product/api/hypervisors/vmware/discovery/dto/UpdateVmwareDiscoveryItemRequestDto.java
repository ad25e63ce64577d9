package com.company.product.api.hypervisors.vmware.discovery.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of the vCenter/ESXi item with the vid; confirmed answers the item's request to confirm
 * (e.g. an unknown certificate) before it is discovered again.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateVmwareDiscoveryItemRequestDto extends CreateVmwareDiscoveryItemRequestDto {

    private String vid;
    private Boolean confirmed;
}
