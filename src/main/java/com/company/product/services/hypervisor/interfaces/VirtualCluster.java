package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

/**
 * A cluster of hosts; its hosts are listed by the hypervisor's discovery integration
 * (HypervisorDiscoveryService.getClusterContents).
 */
public interface VirtualCluster extends Identifiable, Hierarchical {
}
