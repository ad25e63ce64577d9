/*
 * Reads stored VM disks by the storage policy they sit on, through the generic resolver.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * Disks of Cloud Director VMs, as stored.
 */
@Service("VcloudVirtualDiskService")
public class VirtualDiskService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Returns every disk whose storageProfile attribute equals the given profile, including disks
     * not installed in any VM. The VM service runs the same query to derive its VM list.
     */
    public List<VirtualDisk> getAllByVdcStorageProfile(VdcStorageProfile profile) {
        return gr.getMultipleByAttribute(VirtualDisk.class, null, "storageProfile", profile);
    }
}
