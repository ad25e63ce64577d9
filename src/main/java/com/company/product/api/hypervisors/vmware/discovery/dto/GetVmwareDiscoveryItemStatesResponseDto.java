/*
 * Response body that wraps the list of vCenter and ESXi discovery items. Lombok generates its
 * accessors, and the setters return this.
 */
package com.company.product.api.hypervisors.vmware.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All vCenter/ESXi items of the tenant.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetVmwareDiscoveryItemStatesResponseDto {

    private List<VmwareDiscoveryItemDto> items;
}
