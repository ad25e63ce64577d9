package com.company.product.hypervisors.vcloud.discovery.core.context;

import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;

import java.util.HashMap;
import java.util.Map;

/**
 * Discovery context used when merging VMs; only the vApp map and, optionally, the virtual datacenter
 * and storage profile maps are supplied by the caller, the other maps start empty.
 */
public class MergeVmDiscoveryContext  extends DiscoveryContext {
  
    /**
     * Context constructor for VM discovery.
     * 
     * @param di the discovery item 
     * @param vmToVappMap the vApp map
     */
    public MergeVmDiscoveryContext(final VcloudDiscoveryItem di,
                                  final Map<String, Vapp> vmToVappMap) {
        // The director and storage profiles are passed as null, so getVcloudDirector and
        // getStorageProfiles return null here; the vApp map is shared with the caller and the
        // timestamp becomes the creation time.
        super(di, null, 
            new HashMap<String,VirtualCenter>(), // virtual center
            new HashMap<String,Organization>(), // organization
            new HashMap<String,VirtualDatacenter>(), // virtual datacenters
            vmToVappMap, // Vapp map
            null, // no storage profiles
            new HashMap<String,VirtualMachine>(), // virtual machines 
            new HashMap<String,VappNetwork>(), // vapp networks
            new HashMap<String,VdcNetwork>(), // vdc networks
            null // timestamp
        );
    }
    
    /**
     * Same as the two-argument constructor except that the virtual datacenter and storage profile
     * maps come from the caller and are shared with it.
     */
    public MergeVmDiscoveryContext(final VcloudDiscoveryItem di,
                                  final Map<String, VirtualDatacenter> vmToVdcMap,
                                  final Map<String, Vapp> vmToVappMap,
                                  final Map<String, VdcStorageProfile> vmToProfileMap) {
        super(di, null, 
            new HashMap<String,VirtualCenter>(), // virtual center
            new HashMap<String,Organization>(), // organization
            vmToVdcMap, // virtual datacenters
            vmToVappMap, // Vapp map
            vmToProfileMap, // storage profiles
            new HashMap<String,VirtualMachine>(), // virtual machines 
            new HashMap<String,VappNetwork>(), // vapp networks
            new HashMap<String,VdcNetwork>(), // vdc networks
            null // timestamp
        );
    }
    
}
