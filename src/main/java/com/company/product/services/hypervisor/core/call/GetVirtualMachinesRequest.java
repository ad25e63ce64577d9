package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * List the machines of a discovery item, all of them or those with the given uuids.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class GetVirtualMachinesRequest {

    private DiscoveryItem discoveryItem;
    private List<String> uuids;
}
