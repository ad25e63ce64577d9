/*
 * Bundles an EsxIdentityInfo, a di value, the Long values in skipHosts and the useUniversalOnly
 * and allowAlienDi flags into one mutable request object. Lombok generates accessors whose setters
 * return this for chaining, plus equals, hashCode and toString.
 */
package com.company.product.hypervisors.vmware.discovery.core.identification.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FindLocalHostRequest {
    private EsxIdentityInfo identity;
    private VmwareDiscoveryItem di;
    private Collection<Long> skipHosts;
    private boolean useUniversalOnly;
    private boolean allowAlienDi;
}
