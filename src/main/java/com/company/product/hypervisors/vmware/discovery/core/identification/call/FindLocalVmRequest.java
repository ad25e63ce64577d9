/*
 * Bundles a VmIdentityInfo, a di value and the Long values in skipVms into one mutable request
 * object. Lombok's chained accessors make setters return this, and @Data adds equals, hashCode and
 * toString.
 */
package com.company.product.hypervisors.vmware.discovery.core.identification.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VmIdentityInfo;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FindLocalVmRequest {
    private VmIdentityInfo identity;
    private VmwareDiscoveryItem di;
    private Collection<Long> skipVms;
}
