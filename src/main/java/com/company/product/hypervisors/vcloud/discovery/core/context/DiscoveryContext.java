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
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The <code>DiscoveryContext</code> objects are used to hold the vCloud topology in memory
 * for a vCloud Discovery Item.
 */
public class DiscoveryContext {

    /** The Discovery Item details. */
    private           VcloudDiscoveryItem           di;

    /** The VcloudDirector. */
    private           VcloudDirector                vcloudDirector;

    /** The map of discovery item's Virtual Centers. */
    private           Map<String, VirtualCenter>    virtualCenters;

    /** The map of discovery item's Organizations. */
    private           Map<String, Organization>     organizations;

    /** The map of discovery item's Virtual Datacenters. */
    private           Map<String, VirtualDatacenter> virtualDatacenters;

    /** The map of discovery item's vApps. */
    private           Map<String, Vapp> vapps;

    /** The map of discovery item's VDC storage profiles. */
    private           Map<String, VdcStorageProfile> storageProfiles;

    /** The map of discovery item's Virtual Machines. */
    private           Map<String, VirtualMachine>   virtualMachines;

    /** The map of discovery item's vApp Networks. */
    private           Map<String, VappNetwork>      vappNetworks;

    /** The map of discovery item's VDC Networks. */
    private           Map<String, VdcNetwork>       vdcNetworks;
    
    /** The timestamp of the discovery context. */
    private final     DateTime                      timestamp;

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
     * @param timestamp the timestamp of the discovery context; the current time is used when null
     */
    public DiscoveryContext(final VcloudDiscoveryItem           di,
                            final VcloudDirector                vcloudDirector,
                            final Map<String, VirtualCenter>    virtualCenters,
                            final Map<String, Organization>     organizations,
                            final Map<String, VirtualDatacenter> virtualDatacenters,
                            final Map<String, Vapp> vapps,
                            final Map<String, VdcStorageProfile> storageProfiles,
                            final Map<String, VirtualMachine>   virtualMachines,
                            final Map<String, VappNetwork>      vappNetworks,
                            final Map<String, VdcNetwork>       vdcNetworks,
                            final DateTime                      timestamp) {
        // Only the discovery item, director and timestamp are non-null by rule; any map passed as
        // null stays null and its getter returns null.
        super();

        // The maps are stored as given, not copied, so this context and the caller share the same
        // map objects and changes on either side are seen by both.
        this.di = di;
        this.vcloudDirector = vcloudDirector;
        this.virtualCenters = virtualCenters;
        this.organizations = organizations;
        this.virtualDatacenters = virtualDatacenters;
        this.vapps = vapps;
        this.storageProfiles = storageProfiles;
        this.virtualMachines = virtualMachines;
        this.vappNetworks = vappNetworks;
        this.vdcNetworks = vdcNetworks;
        // A null timestamp falls back to the creation time, so every context has one; the field is
        // final and cannot change after construction.
        this.timestamp = (timestamp == null) ? 
                DatetimeUtils.getCurrentDatetime() : timestamp;
    }

    /**
     * Instantiates a new discovery context.
     */
    public DiscoveryContext() {
        // Only the timestamp is set here; the discovery item, director and every map are left
        // null, so their getters return null.
        timestamp = DatetimeUtils.getCurrentDatetime();
    }

    /**
     * Instantiates a new discovery context.
     *
     * @param di the discovery item
     * @param vcloudDirector the Vcloud Director
     */
    public DiscoveryContext(final VcloudDiscoveryItem di, final VcloudDirector vcloudDirector) {
        super();

        this.di = di;
        this.vcloudDirector = vcloudDirector;
        timestamp = DatetimeUtils.getCurrentDatetime();
        // Unlike the no-argument constructor, every map starts as a new empty HashMap, so callers
        // can put entries straight into the maps returned by the getters.
        virtualCenters = new HashMap<>();
        organizations = new HashMap<>();
        virtualDatacenters = new HashMap<>();
        virtualMachines = new HashMap<>();
        vapps = new HashMap<>();
        storageProfiles = new HashMap<>();
        vappNetworks = new HashMap<>();
        vdcNetworks = new HashMap<>();
    }

    /**
     * Gets the discovery item.
     *
     * @return the di
     */
    public VcloudDiscoveryItem getVcloudDiscoveryItem() {
        // Null when the context was built with the no-argument constructor.
        return di;
    }

    /**
     * Gets the vcloudDirector.
     *
     * @return the vcloudDirector
     */
    public VcloudDirector getVcloudDirector() {
        return vcloudDirector;
    }

    /**
     * Gets the virtualCenters.
     *
     * @return the virtualCenters
     */
    public Map<String, VirtualCenter> getVirtualCenters() {
        // This and the other map getters return the live map, not a copy; entries added or removed
        // through it change this context.
        return virtualCenters;
    }

    /**
     * Gets the organizations.
     *
     * @return the organizations
     */
    public Map<String, Organization> getOrganizations() {
        return organizations;
    }

    /**
     * Gets the virtualDatacenters.
     *
     * @return the virtualDatacenters
     */
    public Map<String, VirtualDatacenter> getVirtualDatacenters() {
        return virtualDatacenters;
    }

    /**
     * Gets the vApps.
     *
     * @return the vApps
     */
    public Map<String, Vapp> getVapps() {
        return vapps;
    }

    /**
     * Gets the storage profiles.
     *
     * @return the storage profiles
     */
    public Map<String, VdcStorageProfile> getStorageProfiles() {
        return storageProfiles;
    }

    /**
     * Gets the virtualMachines.
     *
     * @return the virtualMachines
     */
    public Map<String, VirtualMachine> getVirtualMachines() {
        return virtualMachines;
    }

    /**
     * Gets the vApp networks.
     *
     * @return the vApp networks
     */
    public Map<String, VappNetwork> getVappNetworks() {
        return vappNetworks;
    }

    /**
     * Gets the VDC networks.
     *
     * @return the VDC networks
     */
    public Map<String, VdcNetwork> getVdcNetworks() {
        return vdcNetworks;
    }

    /**
     * Gets the timestamp of the discovery context.
     *
     * @return the timestamp
     */
    public DateTime getTimestamp() {
        return timestamp;
    }

}
