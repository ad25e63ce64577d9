/*
 * Finds stored vCloud inventory items that the latest discovery did not see, sets their condition
 * to NOT_FOUND and returns their ids grouped by inventory type as a plan for removal. Within one
 * writable transaction, run loads the virtual centers, organizations, virtual datacenters, vApps,
 * virtual machines, vApp networks, VDC networks and storage profiles tied to the discovery item
 * and passes each one to checkAndMark. An item is marked only when it was last updated before the
 * given timestamp and its key is absent from the discovery context; networks and storage profiles
 * must also have no remaining users. markNotFound sets the condition and adds the id to the plan
 * map shared across all checks.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vcloud.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vcloud.discovery.core.services.OrganizationService;
import com.company.product.hypervisors.vcloud.discovery.core.services.StorageProfileService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDirectorServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Marks inventory items that were not discovered any more as NOT_FOUND and collects them for removal
 */
@Component("VcloudMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

    @Autowired
    private GenericResolver gr;

    /**
     * Logs per-item failures and the marking messages; the qualifier selects the bean named
     * AlerterDiscovery.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private VirtualCenterService virtualCenterService;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private VirtualDatacenterService virtualDatacenterService;

    @Autowired
    private VappService vappService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private StorageProfileService storageProfileService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private VirtualNicService virtualNicService;

    @Autowired
    private VirtualDiskService virtualDiskService;

    @Transactional(readOnly = false)
    public Map<HasTypeId, Set<Long>> run(final DiscoveryContext context, VcloudDiscoveryItem vcloudDiscoveryItem, final DateTime timestamp) throws VcloudDirectorServiceException {
        try {
            // The reattached instance replaces the parameter, so every lookup below and each
            // checkAndMark call use it.
            vcloudDiscoveryItem = gr.reattach(vcloudDiscoveryItem);
            // All eight lists are loaded before any item is checked, so a failure in any of these
            // queries aborts the run before anything is marked and is rethrown wrapped.
            final List<VirtualCenter> virtualCenters = virtualCenterService.getWithDiscoveryItem(vcloudDiscoveryItem);
            final List<Organization> organizations = organizationService.getWithDiscoveryItem(vcloudDiscoveryItem);
            final List<VirtualDatacenter> virtualDatacenters = virtualDatacenterService.getWithDiscoveryItem(vcloudDiscoveryItem);
            final List<Vapp> vApps = vappService.getWithDiscoveryItem(vcloudDiscoveryItem);
            final List<VirtualMachine> virtualMachines = virtualMachineService.getByDiscoveryItem(vcloudDiscoveryItem);
            final List<VdcStorageProfile> storageProfiles = storageProfileService.getByDiscoveryItem(vcloudDiscoveryItem);
            final List<VdcNetwork> vdcNetworks = networkService.getVdcNetworksByDiscoveryItem(vcloudDiscoveryItem);
            final List<VappNetwork> vappNetworks = networkService.getVappNetworksByDiscoveryItem(vcloudDiscoveryItem);

            // Keys are inventory types and values are item ids; a type gets an entry only once one
            // of its items is marked, so a run with nothing stale returns an empty map.
            final Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>();

            // Each list is checked in turn; a failure while checking one item is logged inside
            // checkAndMark and does not stop the loops.
            for (final VirtualCenter virtualCenter : virtualCenters) {
                checkAndMark(vcloudDiscoveryItem, context, virtualCenter, timestamp, plannedForRemoval);
            }

            for (final Organization organization : organizations) {
                checkAndMark(vcloudDiscoveryItem, context, organization, timestamp, plannedForRemoval);
            }

            for (final VirtualDatacenter virtualDatacenter : virtualDatacenters) {
                checkAndMark(vcloudDiscoveryItem, context, virtualDatacenter, timestamp, plannedForRemoval);
            }

            for (final Vapp vApp : vApps) {
                checkAndMark(vcloudDiscoveryItem, context, vApp, timestamp, plannedForRemoval);
            }

            for (final VirtualMachine virtualMachine : virtualMachines) {
                checkAndMark(vcloudDiscoveryItem, context, virtualMachine, timestamp, plannedForRemoval);
            }

            for (final VappNetwork vappNetwork : vappNetworks) {
                checkAndMark(vcloudDiscoveryItem, context, vappNetwork, timestamp, plannedForRemoval);
            }

            for (final VdcNetwork vdcNetwork : vdcNetworks) {
                checkAndMark(vcloudDiscoveryItem, context, vdcNetwork, timestamp, plannedForRemoval);
            }

            for (final VdcStorageProfile vdcStorageProfile : storageProfiles) {
                checkAndMark(vcloudDiscoveryItem, context, vdcStorageProfile, timestamp, plannedForRemoval);
            }

            // The condition changes are made on the loaded entities inside this transaction; the
            // returned map only tells the caller which ids were marked.
            return plannedForRemoval;
        } catch (Throwable t) {
            throw new VcloudDirectorServiceException(t);
        }
    }


    /**
     * The key used to look an item up in the discovery context differs by type: the vCloud UUID
     * for a virtual center, the id as a string for organizations, virtual datacenters and vApps,
     * the MOR id for a virtual machine, the raw id for a vApp network, and the name for VDC
     * networks and storage profiles. The test timestamp.compareTo(updated) > 0 holds only when the
     * item was updated strictly before the timestamp, so an item updated exactly at the timestamp
     * is kept. Items of any other type are ignored.
     */
    private <T extends Identifiable & Hierarchical> void checkAndMark(final VcloudDiscoveryItem vcloudDiscoveryItem, final DiscoveryContext context, final T item, final DateTime timestamp, final Map<HasTypeId, Set<Long>> plannedForRemoval) {
        try {
            if (item instanceof VirtualCenter) {
                final VirtualCenter virtualCenter = (VirtualCenter) item;
                // not updated since the timestamp and missing from the discovered list: mark as NOT_FOUND
                if (timestamp.compareTo(virtualCenter.getUpdated()) > 0) {
                    if (null == context.getVirtualCenters().get(virtualCenter.getVcloudUuid())) {
                        markNotFound(item, plannedForRemoval);
                    }
                }
            } else if (item instanceof Organization) {
                final Organization organization = (Organization) item;
                // not updated since the timestamp and missing from the discovered list: mark as NOT_FOUND
                if (timestamp.compareTo(organization.getUpdated()) > 0) {
                    if (null == context.getOrganizations().get(organization.getId().toString())) {
                        markNotFound(item, plannedForRemoval);
                    }
                }
            } else if (item instanceof VirtualDatacenter) {
                final VirtualDatacenter virtualDatacenter = (VirtualDatacenter) item;
                // not updated since the timestamp and missing from the discovered list: mark as NOT_FOUND
                if (timestamp.compareTo(virtualDatacenter.getUpdated()) > 0) {
                    if (null == context.getVirtualDatacenters().get(virtualDatacenter.getId().toString())) {
                        markNotFound(item, plannedForRemoval);
                    }
                }
            } else if (item instanceof Vapp) {
                final Vapp vApp = (Vapp) item;
                // not updated since the timestamp and missing from the discovered list: mark as NOT_FOUND
                if (timestamp.compareTo(vApp.getUpdated()) > 0) {
                    if (null == context.getVapps().get(vApp.getId().toString())) {
                        markNotFound(item, plannedForRemoval);
                    }
                }
            } else if (item instanceof VirtualMachine) {
                final VirtualMachine virtualMachine = (VirtualMachine) item;
                // not updated since the timestamp and missing from the discovered list: mark as NOT_FOUND
                if (timestamp.compareTo(virtualMachine.getUpdated()) > 0) {
                    if (null == context.getVirtualMachines().get(virtualMachine.getMorId())) {
                        markNotFound(item, plannedForRemoval);
                    }
                }
            } else if (item instanceof VappNetwork) {
                final VappNetwork vappNetwork = (VappNetwork) item;
                // not updated since the timestamp, missing from the discovered list and unused: mark as NOT_FOUND
                if (timestamp.compareTo(vappNetwork.getUpdated()) > 0) {
                    if (null == context.getVappNetworks().get(vappNetwork.getId())) {
                        // A vApp network still referenced by any virtual NIC stays unmarked even
                        // though discovery no longer lists it; a null result counts as no
                        // references.
                        List<VirtualNic> virtualNics = virtualNicService.getAllVirtualNicByVappNetwork(vappNetwork);
                        if (virtualNics == null || virtualNics.size() == 0) {
                            markNotFound(item, plannedForRemoval);
                        }
                    }
                }
            } else if (item instanceof VdcNetwork) {
                final VdcNetwork vdcNetwork = (VdcNetwork) item;
                // not updated since the timestamp, missing from the discovered list and unused: mark as NOT_FOUND
                if (timestamp.compareTo(vdcNetwork.getUpdated()) > 0) {
                    // The discovered networks are keyed by name: only the same network counts as listed.
                    final VdcNetwork listed = context.getVdcNetworks().get(vdcNetwork.getName());
                    // Example: a stored network named net-A with id 5, while the context lists
                    // net-A with id 9, is treated as missing and then checked for users.
                    if (null == listed || !vdcNetwork.getId().equals(listed.getId())) {
                        // A VDC network that any vApp network still refers to stays unmarked; a
                        // null result counts as no users.
                        List<VappNetwork> vappNetworks = vappService.getAllVappNetworkByVdcNetwork(vdcNetwork);
                        if (vappNetworks == null || vappNetworks.size() == 0) {
                            markNotFound(item, plannedForRemoval);
                        }
                    }
                }
            } else if (item instanceof VdcStorageProfile) {
                final VdcStorageProfile vdcStorageProfile = (VdcStorageProfile) item;
                // not updated since the timestamp, missing from the discovered list and unused: mark as NOT_FOUND
                if (timestamp.compareTo(vdcStorageProfile.getUpdated()) > 0) {
                    // The discovered storage profiles are keyed by name: only the same profile counts as listed.
                    final VdcStorageProfile listed = context.getStorageProfiles().get(vdcStorageProfile.getName());
                    if (null == listed || !vdcStorageProfile.getId().equals(listed.getId())) {
                        // The profile counts as used when any virtual machine or any virtual disk
                        // refers to it, and it is marked only when both lists are null or empty.
                        List<VirtualMachine> vms = virtualMachineService.getAllByVdcStorageProfile(vdcStorageProfile);
                        List<VirtualDisk> disks = virtualDiskService.getAllByVdcStorageProfile(vdcStorageProfile);

                        if ((vms == null || vms.size() == 0) && (disks == null || disks.size() == 0)) {
                            markNotFound(item, plannedForRemoval);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure during one item's checks, including in the service lookups, is logged
            // and ends the check for that item only, so run goes on with the next one.
            alerter.error(t);
        }

    }

    /**
     * The set for a type is created on first use; because it is a HashSet, an id added twice is
     * stored only once.
     */
    private <T extends Identifiable & Hierarchical> void markNotFound(final T item, final Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // The condition is set on the entity passed in before it is recorded in the plan.
        item.setCondition(Hierarchical.CONDITION.NOT_FOUND);

        // The plan's key is the TypeInfo.getType() of the item's resolved class, the same kind of
        // key that the removal-plan filter reads through getTypeInfoFromVid.
        final TypeInfo type = InventoryTypeService.getTypeInfo(CommonUtils.resolveClass(item));
        Set<Long> items = plannedForRemoval.get(type.getType());
        if (items == null) {
            plannedForRemoval.put(type.getType(), items = new HashSet<>());
        }
        items.add(item.getId());
        // Logged once for each marked item, prefixed with that item.
        alerter.l7info(Options.prefixedBy(item), "vcloud.services.discovery.ict.physical.check3");
    }

    private void exceptionIfNotExists(final Identifiable item, final ManagedEntity me) {
        alerter.l7info(Options.prefixedBy(item), "vcloud.services.discovery.ict.physical.check1", String.valueOf((me.getMOR() == null) ? null : me.getMOR().getValue()));
        final String name = me.getName();
        alerter.l7info(Options.prefixedBy(item), "vcloud.services.discovery.ict.physical.check2", String.valueOf((me.getMOR() == null) ? null : me.getMOR().getValue()), String.valueOf(name));
    }
}
