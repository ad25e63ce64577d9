package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;

import org.joda.time.DateTime;

/**
 * A host machines run on (an ESXi, Hyper-V or Proxmox host, a Nutanix cluster...), as licensed and
 * connected to.
 */
public interface VirtualHost extends IdentifiableUuid, Hierarchical, HypervisorTypeAware {

    /**
     * The unit the host counts as for licensing (sockets or the host itself).
     */
    LicensedUnitIdentifier getLicensedUnitIdentifier();

    Integer getSocketCount();

    Integer getCoreCount();

    DateTime getUpdated();

    /**
     * The port the host is reached on; null for the platform's default.
     */
    Integer getConnectionPort();

    /**
     * The addresses (host names and IPs) the host is reached by.
     */
    String[] getAddresses();

    /**
     * The credentials to mount storage from the host, or null when it has none.
     */
    HostMountCredential getHostMountCredential();
}
