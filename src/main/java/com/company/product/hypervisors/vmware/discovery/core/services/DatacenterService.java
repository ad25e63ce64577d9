/*
 * Looks up stored Datacenter records by discovery item, by virtual center, by folder or by MOR id.
 * Unlike the other services, it does not wrap resolver exceptions; they pass straight to the
 * caller.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored vSphere datacenters and their lookups.
 */
@Service("VmwareDatacenterService")
public class DatacenterService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * The datacenters of the discovery item: those of its virtual center, or those linked to the
     * item directly (a directly added ESXi host).
     */
    public List<Datacenter> getWithDiscoveryItem(VmwareDiscoveryItem di) throws Exception {
        // Loads every datacenter sorted by name and filters them in memory with
        // isSameDiscoveryItem, so the result keeps that name order and the cost grows with all
        // stored datacenters.
        List<Datacenter> result = new ArrayList<>();
        for (Datacenter dc : gr.getAllSortedByName(Datacenter.class)) {
            if (dc.isSameDiscoveryItem(di)) {
                result.add(dc);
            }
        }
        return result;
    }

    /** Datacenters of the virtual center outside any folder. */
    public List<Datacenter> getTopLevel(VirtualCenter virtualCenter) {
        // The attributes are given as name and value pairs; all of them must match, and the folder
        // value is null.
        return gr.getMultipleByAttribute(Datacenter.class, Restriction.NAME_ASC_CI, "virtualCenter", virtualCenter, "folder", null);
    }

    public List<Datacenter> getFolderContents(Folder folder) {
        return gr.getMultipleByAttribute(Datacenter.class, Restriction.NAME_ASC_CI, "folder", folder);
    }

    public int countDescendantsByFolder(Folder folder) {
        // Counts only the datacenters that sit directly in this folder.
        return gr.getInstanceCount(Datacenter.class, null, "folder", folder);
    }

    public Datacenter getByMorId(VirtualCenter virtualCenter, String morId) {
        // Matches the MOR id together with the virtual center, since a MOR id is unique only
        // within one vCenter.
        return gr.getSingleByAttribute(Datacenter.class, null, "virtualCenter", virtualCenter, "morId", morId);
    }
}
