package com.company.product.hypervisors.vcloud.discovery.core.context;

import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * The <code>UpdateDiscoveryContext</code> objects are used to hold the vCloud topology in memory during update stage process.
 */
public class UpdateDiscoveryContext extends DiscoveryContext {

    /**
     * Instantiates a new discovery context.
     *
     * @param di the Discovery Item details
     * @param vcloudDirector the vCloud Director details
     * @param virtualCenters the Virtual Center details
     * @param organizations the Organization details
     * @param virtualDatacenters the Virtual Datacenter details
     * @param vapps the vApp details
     * @param storageProfiles the VDC storage profile details
     * @param virtualMachines the Virtual Machine details
     * @param vappNetworks the vApp Network details
     * @param vdcNetworks  the VDC Network details
     * @param timestamp the timestamp of the discovery context
     */
    public UpdateDiscoveryContext(
            final VcloudDiscoveryItem            di,
            final VcloudDirector                 vcloudDirector,
            final Map<String, VirtualCenter>     virtualCenters,
            final Map<String, Organization>      organizations,
            final Map<String, VirtualDatacenter> virtualDatacenters,
            final Map<String, Vapp>              vapps,
            final Map<String, VdcStorageProfile> storageProfiles,
            final Map<String, VirtualMachine>    virtualMachines,
            final Map<String, VappNetwork>       vappNetworks,
            final Map<String, VdcNetwork>        vdcNetworks,
            final DateTime                      timestamp) {

        // Every argument is passed through unchanged: a null timestamp becomes the current time in
        // the superclass, and the maps are kept by reference, so the caller's maps are the ones
        // later read and written.
        super(di, vcloudDirector, virtualCenters, organizations, virtualDatacenters, vapps,
              storageProfiles, virtualMachines, vappNetworks, vdcNetworks, timestamp);

    }

    /**
     * Instantiates a new discovery context.
     *
     * @param di the discovery item
     * @param vcloudDirector the Vcloud Director
     */
    public UpdateDiscoveryContext(final VcloudDiscoveryItem di, final VcloudDirector vcloudDirector) {
        // All eight maps start as new empty maps and the timestamp is the creation time.
        super(di, vcloudDirector);

    }

    /**
     * Instantiates a new discovery context.
     */
    public UpdateDiscoveryContext() {
        // Only the timestamp is set; the discovery item, director and all maps stay null, so their
        // getters return null.
        super();
    }

}
