package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualDatacenterServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.ReferenceType;
import com.company.product.libs.vcloud.model.VdcNetworkRecord;
import com.company.product.libs.vcloud.model.VdcRecord;
import com.company.product.libs.vcloud.model.VirtualDatacenters;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.call.filter.Condition;
import com.company.product.libs.vcloud.service.call.filter.Filter;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This public class is intended to persist and manage the vcd model.
 */
@Service
public class VirtualDatacenterService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualCenterService virtualCenterService;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private StorageProfileService storageProfileService;

    /**
     * This function will receive a vdc information retrieved from VCloud and it will create or update the existing
     * information of it in our database.
     * 
     * @param rec
     *            the {@link VdcRecord} retrieved from vcloud.
     * @param context
     *            the discovery context.
     * @return the persisted {@link VirtualDatacenter} instance.
     * @throws VirtualDatacenterServiceException
     *             for any unexpected exception.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualDatacenter store(VdcRecord rec, DiscoveryContext context) throws VirtualDatacenterServiceException {
        try {
            String vdcName = rec.getName();
            String vdcUuid = VcloudUtils.getUuidFromDetailLink(rec.getLinkToDetails());
            String orgName = rec.getOrgName();
            String orgUuid = VcloudUtils.getUuidFromDetailLink(rec.getOrgHref());
            String vcName = rec.getVcName();
            String vcUuid = VcloudUtils.getUuidFromDetailLink(rec.getVcHref());
            // Both the virtual center and the organization are looked up within the discovery item
            // of the given context, so records with the same uuid from another discovery item
            // never match.
            VirtualCenter vc = virtualCenterService.getByVcloudUuidAndDiscoveryItem(vcUuid,
                    context.getVcloudDiscoveryItem());
            Organization org = organizationService.getByUuidAndDiscoveryItem(orgUuid, context.getVcloudDiscoveryItem());
            // The virtual center is checked before the organization, so when both are missing only
            // this warning is logged. In either case nothing is persisted and null is returned, so
            // callers must handle a null result.
            if (vc == null) {
                alerter.l7warn("vcloud.services.discovery.vdc.vc.not.found", new Object[] { vcName, vdcName });
                // Skip this vdc
                return null;
            }
            if (org == null) {
                alerter.l7warn("vcloud.services.discovery.vdc.org.not.found", new Object[] { orgName, vdcName });
                // Skip this vdc
                return null;
            }
            // The vcloud uuid plus discovery item decides whether this pass updates an existing
            // row or creates a new one.
            VirtualDatacenter vdc = getByUuidAndDiscoveryItem(vdcUuid, context.getVcloudDiscoveryItem());
            if (vdc == null) {
                vdc = new VirtualDatacenter();
            }
            // One timestamp is shared by the vdc, its networks and its storage profiles, so every
            // entity touched in this pass carries the same updated value.
            DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
            // These fields are overwritten on every pass. Boolean.parseBoolean yields false for
            // null or any text other than "true" (case-insensitive). A null network count becomes
            // 0, while non-numeric text throws and fails the whole store.
            vdc.setName(rec.getName()).setHwVersion(rec.getMaxSupportedHardwareVersion())
                    .setAllocationModel(rec.getAllocationModel())
                    .setIsEnabled(Boolean.parseBoolean(rec.getIsEnabled()))
                    .setIsBusy(Boolean.parseBoolean(rec.getIsBusy()))
                    .setIsFastProvisioned(Boolean.parseBoolean(rec.getIsFastProvisioned()))
                    .setIsThinProvisioned(Boolean.parseBoolean(rec.getIsThinProvisioned()))
                    .setIsVCEnabled(Boolean.parseBoolean(rec.getIsVCEnabled())).setDescription(rec.getDescription())
                    .setStatus(rec.getStatus())
                    .setUsedNetworksInVdc(
                            rec.getUsedNetworksInVdc() != null ? Integer.parseInt(rec.getUsedNetworksInVdc()) : 0)
                    .setResourcePoolMorId(rec.getResourcePoolRefs()).setUpdated(currentDatetime)
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            // Identity and parent links are set only on creation, so an existing vdc keeps its
            // original uuid, organization, virtual center, discovery item and added time.
            if (vdc.getId() == null) {
                vdc.setUuid(vdcUuid).setOrganization(org).setVirtualCenter(vc)
                        .setDiscoveryItem(context.getVcloudDiscoveryItem()).setAdded(currentDatetime);
            }
            alerter.l7info("vcloud.services.discovery.found.vdc", new Object[] { vdc.getName() });

            // Processing vdc networks
            if (rec.getVdcNetworks() != null) {
                // Networks are matched by name within this vdc. The query runs only when the vdc
                // already has an id, because a new vdc cannot have stored networks yet.
                VdcNetwork vdcNetwork;
                for (VdcNetworkRecord networkRecord : rec.getVdcNetworks()) {
                    String networkName = networkRecord.getName();
                    vdcNetwork = null;
                    if (vdc.getId() != null) {
                        vdcNetwork = gr.getSingleByAttribute(VdcNetwork.class, null, new Object[] {
                                "name", networkName,
                                "usedInVdc", vdc });
                    }
                    if (vdcNetwork == null) { // Just create it if it does not exists
                        vdcNetwork = new VdcNetwork();
                    }
                    // The uuid is the text after the last '/' of the details link, so
                    // ".../network/abc" gives "abc". A null link, or a null or non-numeric count
                    // or prefix length, throws and rolls back the whole vdc.
                    vdcNetwork
                            .setUuid(
                                    networkRecord.getLinkToDetails().substring(
                                            networkRecord.getLinkToDetails().lastIndexOf('/') + 1))
                            .setDefaultGateway(networkRecord.getDefaultGateway()).setDns1(networkRecord.getDns1())
                            .setDns2(networkRecord.getDns2()).setDnsSuffix(networkRecord.getDnsSuffix())
                            .setNetmask(networkRecord.getNetmask())
                            .setSubnetPrefixLength(Integer.parseInt(networkRecord.getSubnetPrefixLength()))
                            .setTotalIpCount(Integer.parseInt(networkRecord.getTotalIpCount()))
                            .setUsedIpCount(Integer.parseInt(networkRecord.getUsedIpCount())).setUpdated(currentDatetime)
                            .setCondition(Hierarchical.CONDITION.NORMAL);
                    // Name and owning vdc are set only on creation; the name is the matching key,
                    // so it is not rewritten on existing networks.
                    if (vdcNetwork.getId() == null) {
                        vdcNetwork.setName(networkName).setUsedInVdc(vdc);
                    }
                    alerter.l7info("vcloud.services.discovery.found.vdc.network", new Object[] { vdcNetwork.getName(),
                            vdc.getName() });
                    vdc.getVdcNetworks().add(vdcNetwork);
                    // The context map is keyed by network name, so a later network with the same
                    // name replaces the earlier entry.
                    context.getVdcNetworks().put(vdcNetwork.getName(), vdcNetwork);
                }
            }

            // Processing vdc storage profiles
            if (rec.getVdcStorageProfiles() != null) {
                VdcStorageProfile vdcStorageProfile;
                // Unlike networks, storage profiles are matched by the uuid derived from their id,
                // so a renamed profile is updated rather than duplicated.
                for (ReferenceType storageProfile : rec.getVdcStorageProfiles()) {
                    String profileName = storageProfile.getName();
                    String linkId = storageProfile.getHref();
                    String uuid = VcloudUtils.toMorId(storageProfile.getId());
                    vdcStorageProfile = null;
                    if (vdc.getId() != null) {
                        vdcStorageProfile = gr.getSingleByAttribute(VdcStorageProfile.class, null,
                                new Object[] { "uuid", uuid, "usedInVdc", vdc });
                    }
                    // Uuid, details link and owning vdc are set only on creation; the name and
                    // updated time below are refreshed on every pass.
                    if (vdcStorageProfile == null) {
                        vdcStorageProfile = new VdcStorageProfile();
                        vdcStorageProfile.setUuid(uuid);
                        vdcStorageProfile.setLinkToDetails(linkId);
                        vdcStorageProfile.setUsedInVdc(vdc);
                    }
                    vdcStorageProfile.setName(profileName);
                    vdcStorageProfile.setUpdated(currentDatetime);
                    // Capacity and status are filled in before the profile is registered in the
                    // context and attached to the vdc.
                    storageProfileService.updateCapacityInfosAndStatus(vdcStorageProfile,
                            context.getVcloudDiscoveryItem());
                    // Keyed by profile name, so two profiles sharing a name leave only the last
                    // one in the context.
                    context.getStorageProfiles().put(vdcStorageProfile.getName(), vdcStorageProfile);
                    alerter.l7info("vcloud.services.discovery.found.vdc.storage.profile",
                            new Object[] { vdcStorageProfile.getName(), vdc.getName() });
                    vdc.getVdcStorageProfiles().add(vdcStorageProfile);
                }
            }
            // Callers should use the returned instance rather than the argument, since save hands
            // back the persisted one.
            return gr.save(vdc);
        } catch (Throwable t) {
            // Any failure, including number parsing, is wrapped; rollbackFor Throwable means the
            // whole transaction is undone.
            throw new VirtualDatacenterServiceException(t);
        }
    }

    /**
     * This function will remove the given list of {@link VirtualDatacenter} objects from the database. Note that the
     * removal operator won't be flushed automatically, this means that the operation will not be immediately applied.
     * 
     * @param virtualDatacenters
     *            the collection of {@link VirtualDatacenter} objects to be removed.
     * @throws VirtualDatacenterServiceException
     *             for any unexpected exception.
     */
    public void remove(Collection<VirtualDatacenter> virtualDatacenters) throws VirtualDatacenterServiceException {
        try {
            gr.remove(virtualDatacenters);
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    /**
     * This function will retrieve all {@link VirtualDatacenter} instances associated to the given
     * {@link Organization}.
     * 
     * @param org
     *            the {@link Organization} instance from which their vdcs are meant to be retrieved.
     * @return the collection of {@link VirtualDatacenter} instances retrieved.
     * @throws VirtualDatacenterServiceException
     *             for any unexpected exception.
     */
    public List<VirtualDatacenter> getByOrganization(Organization org) throws VirtualDatacenterServiceException {
        try {
            // Results follow the Restriction.NAME_ASC_CI ordering; the same ordering is used by
            // the other multi-row lookups here.
            return gr.getMultipleByAttribute(VirtualDatacenter.class, Restriction.NAME_ASC_CI, new Object[] {
                    "organization",
                    org });
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    /**
     * This function will retrieve all {@link VirtualDatacenter} instances associated to the given
     * {@link VirtualCenter}.
     * 
     * @param vc
     *            the {@link VirtualCenter} instance from which their vdcs are meant to be retrieved.
     * @return the collection of {@link VirtualDatacenter} instances retrieved.
     * @throws VirtualDatacenterServiceException
     *             for any unexpected exception.
     */
    public List<VirtualDatacenter> getByVirtualCenter(VirtualCenter vc) throws VirtualDatacenterServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualDatacenter.class, Restriction.NAME_ASC_CI, new Object[] {
                    "virtualCenter",
                    vc });
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    /**
     * This function will retrieve the {@link VirtualDatacenter} instance associated to the given vcloud uuid and
     * discovery {@link VcloudDiscoveryItem} instance.
     * 
     * @param uuid
     *            the vcloud uuid of the {@link VirtualDatacenter} to be searched.
     * @param di
     *            the {@link VcloudDiscoveryItem} instance of the {@link VirtualDatacenter} to be searched.
     * @return the {@link VirtualDatacenter} matching the given vcloud uuid and {@link VcloudDiscoveryItem} instance
     *         or null in case it does not exists.
     * @throws VirtualDatacenterServiceException
     *             for any unexpected exception.
     */
    public VirtualDatacenter getByUuidAndDiscoveryItem(String uuid, VcloudDiscoveryItem di)
            throws VirtualDatacenterServiceException {
        try {
            return gr.getSingleByAttribute(VirtualDatacenter.class, null, new Object[] {
                    "uuid",
                    uuid,
                    "discoveryItem", di });
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    /**
     * This function will retrieve all {@link VirtualDatacenter} instances associated to the given
     * {@link VcloudDiscoveryItem}.
     * 
     * @param di
     *            the {@link VcloudDiscoveryItem} instance from which their vdcs are meant to be retrieved.
     * @return the collection of {@link VirtualDatacenter} instances retrieved.
     * @throws VirtualDatacenterServiceException
     *             for any unexpected exception.
     */
    public List<VirtualDatacenter> getWithDiscoveryItem(VcloudDiscoveryItem di)
            throws VirtualDatacenterServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualDatacenter.class, Restriction.NAME_ASC_CI, new Object[] {
                    "discoveryItem",
                    di });
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    /**
     * This function will remove the given {@link VirtualDatacenter} instance from the database.
     * 
     * @param virtualDatacenter
     *            the {@link VirtualDatacenter} instance to be removed.
     * @param now
     *            indicates if the deletion operation must be flushed immediately or not.
     * @throws VirtualDatacenterServiceException
     *             for any unexpected exception.
     */
    public void remove(VirtualDatacenter virtualDatacenter, boolean now) throws VirtualDatacenterServiceException {
        try {
            // Flushing immediately makes database errors surface inside this call rather than at a
            // later flush or commit.
            if (now) {
                gr.removeAndFlush(new Identifiable[] { virtualDatacenter });
            } else {
                gr.remove(new Identifiable[] { virtualDatacenter });
            }
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    /**
     * This function will remove the given {@link VdcNetwork} instance from the database.
     * 
     * @param vdcNetwork
     *            the {@link VdcNetwork} instance to be removed.
     * @param now
     *            indicates if the deletion operation must be flushed immediately or not.
     * @throws VirtualDatacenterServiceException
     *             for any unexpected exception.
     */
    @Transactional(readOnly = false, noRollbackFor = Throwable.class)
    public void removeVdcNetwork(VdcNetwork vdcNetwork, boolean now) throws VirtualDatacenterServiceException {
        try {
            if (now) {
                gr.removeAndFlush(new Identifiable[] { vdcNetwork });
            } else {
                gr.remove(new Identifiable[] { vdcNetwork });
            }
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    /**
     * This function will refresh the {@link VirtualDatacenter} instance provided. In consequence it will query vcloud
     * for this {@link VirtualDatacenter} instance in order to retrieve the latest condition state of it and any other
     * relevant info. If it cannot be retrieved, it is marked as inaccessible.
     * 
     * @param virtualDatacenter
     *            the {@link VirtualDatacenter} instance to be updated.
     * @return a reference to the {@link VirtualDatacenter} instance to make easier the function call chaining.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualDatacenter refresh(VirtualDatacenter virtualDatacenter) {
        // Declared outside the try so the finally block can close it whatever path is taken.
        VcloudService vCloudService = null;
        try {
            // Refresh the virtual datacenter
            virtualDatacenter = gr.reattach(virtualDatacenter);
            vCloudService = VcloudUtils.createVcloudService(VcloudUtils.toHostInfo(gr, virtualDatacenter));

            // Request for the virtual datacenters
            Filter vdcFilter = new Filter(); // Build the filter to get virtual datacenters with matching uuid
            // Filters on the id matching the stored uuid case-sensitively; with a single condition
            // the OR combinator has no effect.
            vdcFilter.AddCondition(new Condition(VcloudDirectorConstants.FILTER_ID,
                    VcloudDirectorConstants.FILTER_OPERATOR_MATCHES_CASE_SENSITIVE, virtualDatacenter.getUuid(),
                    VcloudDirectorConstants.FILTER_CONDITION_OR));
            VirtualDatacenters vdcs = vCloudService.getVirtualDatacenters(vdcFilter);
            // A null or empty answer is turned into an exception so it follows the same
            // inaccessible path as a connection failure.
            if ((vdcs == null) || (vdcs.getVdcRecords() == null) || (vdcs.getVdcRecords().size() <= 0)) {
                // The virtual datacenter is inaccessible
                throw new Exception();
            }

            // Register the virtual datacenter updated status
            VdcRecord vdcRecord = vdcs.getVdcRecords().get(0);
            VcloudDiscoveryItem di = virtualDatacenter.getDiscoveryItem();
            UpdateDiscoveryContext updateDiscoveryContext = new UpdateDiscoveryContext(di, null);
            // Reuses the discovery rules of store. If store throws, the assignment does not happen
            // and the catch marks the reattached instance.
            virtualDatacenter = store(vdcRecord, updateDiscoveryContext);
        } catch (Throwable t) {
            // The virtual datacenter is inaccessible
            virtualDatacenter.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
            // Only the condition changes here; all other fields keep their last discovered values.
            virtualDatacenter = gr.save(virtualDatacenter);
        } finally {
            // Errors on close are ignored so they cannot replace the result of the refresh.
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Exception ignore) {
                }
            }
        }
        return virtualDatacenter;
    }

    /**
     * Resolve status key of a virtual datacenter from its condition, or disabled if it is not enabled.
     * 
     * @param virtualDatacenter
     *            the {@link VirtualDatacenter} instance whose status is resolved.
     * @return the status key.
     */
    public I18nKey resolveStatus(VirtualDatacenter virtualDatacenter) {
        // First get default status
        I18nKey statusString = EventRenderingUtils.getConditionTitle(virtualDatacenter.getCondition());
        // Now check vdc specific status
        if (!virtualDatacenter.isEnabled()) {
            // A disabled vdc reports as disabled whatever its condition is.
            statusString = Lang.toKey("vcloud.services.discovery.condition.disabled");
        }
        return statusString;
    }
}
