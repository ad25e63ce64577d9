/*
 * Refreshes one Cloud Director discovery item and its inventory, and offers two connection helpers
 * for the add dialog. run takes an exclusive REFRESH lock and calls doRefresh. doRefresh marks the
 * item UPDATING and connects; on an unconfirmed unsupported API version it stops and waits for
 * confirmation. Otherwise it stores, in order, the director and its vCenters, the organizations,
 * VDCs, vApps and VMs, and the VM disks read from each vCenter. It then handles items no longer
 * found and sets the item OK, applying pending edits. Each step runs in its own gr.write and
 * reattaches the item. On failure run raises an alarm or alert, marks the item INACCESSIBLE and
 * releases the lock in every case.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersResponse;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.ValidateVcloudConnectionResponse;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudCannotConnectAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudConfirmToProceedAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudConnectionRefusedAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudConnectionTimeoutAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudDiscoveryInvalidAuthAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudInsufficientPermissionAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vcloud.discovery.core.services.OrganizationService;
import com.company.product.hypervisors.vcloud.discovery.core.services.StorageProfileService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.ReferenceType;
import com.company.product.libs.vcloud.model.VappRecord;
import com.company.product.libs.vcloud.model.VdcRecord;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.call.filter.Filter;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes one Cloud Director discovery item under an exclusive lock: the director, its attached
 * vCenters and the organization VDCs (with their organizations, networks and storage policies);
 * also checks a login and lists the vCenters for the add dialog.
 */
@Component("VcloudRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private VirtualDatacenterService virtualDatacenterService;

    @Autowired
    private VcloudDirectorService vcloudDirectorService;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private StorageProfileService storageProfileService;

    /**
     * Marks the stored inventory not seen in this pass and returns what is planned for removal,
     * grouped by type.
     */
    @Autowired
    private MarkInventoryItemsOperation markInventoryItemsOperation;

    @Autowired
    private FilterRemoveListOperation filterRemoveListOperation;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Re-runs ICT on all jobs after the inventory has been refreshed.
     */
    @Autowired
    private IctService ictService;

    @Autowired
    private VirtualCenterService virtualCenterService;

    /**
     * Stores the datastore that each disk is placed on.
     */
    @Autowired
    private DatastoreService datastoreService;

    /** Cloud Director's status code of a powered-on vApp or VM. */
    private static final String VAPP_POWERED_ON = "4";

    /**
     * Each connection value comes from the request when the request sets it, and from the stored
     * item otherwise, so a partial edit is tested together with the rest of the stored values. The
     * connection is opened only to read the API version and is closed by try-with-resources; any
     * failure becomes a response with valid false and the exception's message, not a thrown
     * exception.
     */
    public ValidateVcloudConnectionResponse validateVcloudConnection(CreateVcloudDiscoveryItemRequest request, VcloudDiscoveryItem di) {
        String host = request != null && request.getHost() != null ? request.getHost() : di.getHost();
        Integer port = request != null && request.getPort() != null ? request.getPort() : di.getPort();
        String username = request != null && request.getUsername() != null ? request.getUsername() : di.getUsername();
        String password = request != null && request.getPassword() != null ? request.getPassword() : di.getPassword();
        try (VcloudService service = new VcloudService(host, port, username, password)) {
            return new ValidateVcloudConnectionResponse().setValid(true).setApiVersion(service.getApiVersion());
        } catch (Exception e) {
            return new ValidateVcloudConnectionResponse().setValid(false).setErrorMessage(e.getMessage());
        }
    }

    /**
     * Uses the same request-over-item fallback as validateVcloudConnection, but the request must
     * be non-null and failures propagate. credentialsSet is true only for a vCenter already stored
     * for this saved item with a non-empty username; an item that has no id yet never has one.
     */
    public GetVirtualCentersResponse getVirtualCenters(GetVirtualCentersRequest request, VcloudDiscoveryItem di) throws Exception {
        String host = request.getHost() != null ? request.getHost() : di.getHost();
        Integer port = request.getPort() != null ? request.getPort() : di.getPort();
        String username = request.getUsername() != null ? request.getUsername() : di.getUsername();
        String password = request.getPassword() != null ? request.getPassword() : di.getPassword();
        GetVirtualCentersResponse response = new GetVirtualCentersResponse();
        try (VcloudService service = new VcloudService(host, port, username, password)) {
            for (ReferenceType ref : service.getVirtualCenters()) {
                // The same uuid extraction as doRefresh, so entries line up with the stored
                // vCenters.
                String uuid = VcloudUtils.getUuidFromDetailLink(ref.getHref());
                VirtualCenter stored = di == null || di.getId() == null ? null
                        : gr.getSingleByAttribute(VirtualCenter.class, null, "vcloudUuid", uuid, "discoveryItem", di);
                response.getVirtualCenters().add(new GetVirtualCentersResponse.VirtualCenterInfo()
                        .setVcloudUuid(uuid).setName(ref.getName()).setHost(hostOf(ref.getType()))
                        .setCredentialsSet(stored != null && !stored.getUsername().isEmpty()));
            }
        }
        return response;
    }

    public void run(RefreshDiscoveryItemRequest request) throws VcloudDiscoveryServiceException {
        // Stays null when the lock cannot be taken; the catch then leaves the item's state
        // untouched.
        LockResult lock = null;
        VcloudDiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("vcloud.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(di);
        } catch (Throwable t) {
            alerter.error(t);
            report(di, request.getPreferredErrorTarget(), t);
            if (lock != null) {
                try {
                    // Only a refresh that held the lock marks the item INACCESSIBLE and clears
                    // UPDATING, in a write of its own; a failure there is only logged.
                    gr.write(() -> {
                        VcloudDiscoveryItem local = gr.reattach(di);
                        local.getStateInfo().setState(Stateful.STATE.INACCESSIBLE).setStatus(StateInfo.STATUS.NONE);
                        gr.save(local);
                    });
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            throw new VcloudDiscoveryServiceException(t);
        } finally {
            // Runs after success and after failure alike.
            lockService.unlock(lock);
        }
    }

    private void doRefresh(VcloudDiscoveryItem item) throws Exception {
        // Every record stored in this pass gets this same time as its added or updated value, and
        // the same time is passed to removeNotFound.
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        // UPDATING is committed in its own write before the slow remote calls, so the item shows
        // as in progress; refreshOrphanedDiscoveryItems relies on this status.
        gr.write(() -> {
            VcloudDiscoveryItem local = gr.reattach(item);
            local.getStateInfo().setStatus(StateInfo.STATUS.UPDATING);
            gr.save(local);
        });
        // Reloaded after the write, so the connection uses the stored host, port and login.
        VcloudDiscoveryItem reloaded = gr.reattach(item);
        try (VcloudService service = VcloudUtils.createVcloudService(reloaded)) {
            // an API version outside the supported range waits for the user's confirmation
            String apiVersion = service.getApiVersion();
            // A throwaway VcloudDirector is built only for its isUnsupported check on the version;
            // once the user has confirmed, the check no longer stops the refresh.
            if (new VcloudDirector().setApiVersion(apiVersion).isUnsupported() && !Boolean.TRUE.equals(reloaded.getConfirmed())) {
                waitForConfirmation(item);
                // Returning here closes the service and skips the final write and ICT, so a
                // pending create or edit stays pending.
                return;
            }
            // The array lets the write lambda pass the saved director out to the later steps.
            VcloudDirector[] director = {null};
            gr.write(() -> {
                VcloudDiscoveryItem di = gr.reattach(item);
                VcloudDirector stored = vcloudDirectorService.getByDiscoveryItem(di);
                if (stored == null) {
                    // The first refresh creates the director record; on every pass its name is set
                    // to the item's host.
                    stored = new VcloudDirector().setDiscoveryItem(di).setAdded(timestamp);
                }
                stored.setName(di.getHost()).setApiVersion(apiVersion).setUpdated(timestamp);
                director[0] = gr.save(stored);
                // vCenters are matched by Cloud Director uuid within this item; ones not yet
                // stored are created disabled and without a login.
                for (ReferenceType ref : service.getVirtualCenters()) {
                    String uuid = VcloudUtils.getUuidFromDetailLink(ref.getHref());
                    VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "vcloudUuid", uuid, "discoveryItem", di);
                    if (vc == null) {
                        // its login is given later by an edit of the item (the refresh then reads the
                        // VMs' disks from it); its Cloud Director uuid stands for its instance uuid
                        vc = new VirtualCenter().setVcloudUuid(uuid).setDiscoveryItem(di).setAdded(timestamp)
                                .setUsername("").setUsernamePrevious("").setPassword("").setPasswordPrevious("")
                                .setInstanceUuid(uuid).setEnabled(false);
                    }
                    // Name, host and director are refreshed on every pass, and the condition is
                    // reset to NORMAL.
                    vc.setName(ref.getName()).setHost(hostOf(ref.getType())).setVcloudDirector(director[0]).setUpdated(timestamp);
                    vc.setCondition(Hierarchical.CONDITION.NORMAL);
                    gr.save(vc);
                }
            });
            // The context holds the reattached item and the director saved above; it is shared by
            // every VDC store and by removeNotFound.
            DiscoveryContext context = new UpdateDiscoveryContext(gr.reattach(item), director[0]);
            // The VDC records are read once and used both for the organizations and for the VDCs.
            List<VdcRecord> vdcs = service.getVirtualDatacenters(new Filter()).getVdcRecords();
            // Organizations are stored before the VDCs that belong to them.
            storeOrganizations(item, director[0], vdcs, timestamp);
            for (VdcRecord rec : vdcs) {
                // A VDC that fails to store is logged and skipped, and the remaining VDCs are
                // still stored.
                try {
                    virtualDatacenterService.store(rec, context);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            // The VM records are read once and shared by storeVapps and storeDisks.
            List<VmRecord> vms = service.getVms();
            // vApps and VMs are stored before the disks, because storeDisks walks the stored vApps
            // and their VMs.
            storeVapps(item, service.getVapps(), vms, timestamp);
            storeDisks(item, vms, timestamp);
            // Runs after every store step of this pass.
            removeNotFound(item, context, timestamp);
            checkAndDisplayUnSupportedVersionProtectionAlarms(item, director[0]);
        }
        gr.write(() -> {
            VcloudDiscoveryItem local = gr.reattach(item);
            StateInfo stateInfo = local.getStateInfo();
            // Reached only when the whole pass succeeded: the status leaves UPDATING and the state
            // becomes OK.
            stateInfo.setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK);
            if (stateInfo.getChangeStatus().hasChanges()) {
                // a pending create or edit is done once the item was read with its new values
                stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                local.applyEditChanges();
            }
            local.setUpdated(timestamp);
            gr.save(local);
        });
        // the jobs follow the inventory: a vApp source gets the vApp's VMs (an ICT failure is only logged)
        try {
            // A synchronous run, so the ICT finishes before doRefresh returns.
            ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.VCLOUD));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Storage profiles and VDC networks Cloud Director no longer lists, and no job or VM uses, are
     * removed (other items not found stay marked NOT_FOUND).
     */
    private void removeNotFound(VcloudDiscoveryItem item, DiscoveryContext context, DateTime timestamp) throws Exception {
        gr.write(() -> {
            // Marking, filtering and removal share one write; the result maps an inventory type to
            // the ids planned for removal.
            Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(context, item, timestamp);
            filterRemoveListOperation.run(plannedForRemoval);
            // A type with no planned ids yields an empty set, and the loop does nothing.
            for (Long id : plannedForRemoval.getOrDefault(InventoryTypeService.getTypeInfo(VdcStorageProfile.class).getType(), Set.of())) {
                VdcStorageProfile profile = gr.get(VdcStorageProfile.class, id);
                // The profile is dropped from its VDC's list first, so the VDC no longer refers to
                // it when it is removed.
                profile.getUsedInVdc().getVdcStorageProfiles().remove(profile);
                storageProfileService.removeVdcStorageProfile(profile, true);
            }
            for (Long id : plannedForRemoval.getOrDefault(InventoryTypeService.getTypeInfo(VdcNetwork.class).getType(), Set.of())) {
                VdcNetwork network = gr.get(VdcNetwork.class, id);
                // The network is likewise dropped from its VDC's list before it is removed.
                network.getUsedInVdc().getVdcNetworks().remove(network);
                virtualDatacenterService.removeVdcNetwork(network, true);
            }
        });
    }

    private void waitForConfirmation(VcloudDiscoveryItem item) throws Exception {
        // Records whether an earlier pass had already set the flag, so the alarm is raised only
        // once per wait; update clears the flag when the user confirms.
        boolean[] waiting = {false};
        gr.write(() -> {
            VcloudDiscoveryItem local = gr.reattach(item);
            waiting[0] = Boolean.TRUE.equals(local.getConfirmToProceed());
            local.setConfirmToProceed(true);
            // The status leaves UPDATING; otherwise, once the lock is released,
            // refreshOrphanedDiscoveryItems would take the item for orphaned.
            local.getStateInfo().setStatus(StateInfo.STATUS.NONE);
            gr.save(local);
        });
        if (!waiting[0]) {
            alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new VcloudConfirmToProceedAlarm(gr.reattach(item), getDiTypeName()));
        }
    }

    /**
     * The first matching test wins, in this order: invalid login, insufficient permissions,
     * timeout, refused, any other connection failure; any other throwable raises nothing here. The
     * alarm goes to the alarm channel when the target asks for alarms, and otherwise becomes an
     * alert attached to the item whose title says whether adding or updating failed. Errors while
     * reporting are only logged.
     */
    private void report(VcloudDiscoveryItem di, AbstractRequest.ERROR_TARGET target, Throwable t) {
        try {
            AbstractEvent alarm;
            if (VcloudUtils.isAuthInvalidException(t)) {
                alarm = new VcloudDiscoveryInvalidAuthAlarm(di, getDiTypeName());
            } else if (VcloudUtils.isInsufficientPermissionsException(t)) {
                alarm = new VcloudInsufficientPermissionAlarm(di, getDiTypeName());
            } else if (VcloudUtils.isConnectionTimeout(t)) {
                alarm = new VcloudConnectionTimeoutAlarm(di, getDiTypeName());
            } else if (VcloudUtils.isConnectionRefused(t)) {
                alarm = new VcloudConnectionRefusedAlarm(di, getDiTypeName());
            } else if (VcloudUtils.isConnectionException(t)) {
                alarm = new VcloudCannotConnectAlarm(di, getDiTypeName());
            } else {
                return;
            }
            if (target.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(di.getStateInfo().getChangeStatus().createIsPending() ? "vcloud.event.di.cannot.add.title"
                        : "vcloud.event.di.update.failed.title", getDiTypeName());
                // The alert reuses the alarm's description under a title chosen by the change
                // status.
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.vcloud.di");
    }

    /**
     * The organizations are read from the VDC records (each names its organization); an
     * organization Cloud Director has a VDC of is recorded before its VDCs.
     */
    private void storeOrganizations(VcloudDiscoveryItem item, VcloudDirector director, List<VdcRecord> vdcs, DateTime timestamp) throws Exception {
        // A VDC record without an organization href is skipped. Several VDCs of one organization
        // update the same record, so with VDCs v1 and v2 of organization o, o is saved twice and
        // keeps v2's organization name.
        gr.write(() -> {
            VcloudDiscoveryItem di = gr.reattach(item);
            for (VdcRecord rec : vdcs) {
                if (rec.getOrgHref() == null) {
                    continue;
                }
                String uuid = VcloudUtils.getUuidFromDetailLink(rec.getOrgHref());
                Organization org = organizationService.getByUuidAndDiscoveryItem(uuid, di);
                if (org == null) {
                    org = new Organization().setUuid(uuid).setDiscoveryItem(di).setAdded(timestamp);
                }
                // The flags are set to the same values on every pass: enabled and not read-only.
                org.setName(rec.getOrgName()).setDisplayName(rec.getOrgName()).setIsEnabled(true).setIsReadOnly(false)
                        .setVcloudDirector(gr.reattach(director)).setUpdated(timestamp);
                org.setCondition(Hierarchical.CONDITION.NORMAL);
                gr.save(org);
            }
        });
    }

    /**
     * Records the vApps of the known VDCs with their VMs (matched by their Cloud Director uuids);
     * vApps and VMs Cloud Director no longer lists are kept but marked NOT_FOUND.
     */
    private void storeVapps(VcloudDiscoveryItem item, List<VappRecord> vapps, List<VmRecord> vms, DateTime timestamp) throws Exception {
        // stored starts with every vApp of the item, and each listed vApp is removed from it;
        // whatever is left at the end is marked NOT_FOUND. With stored {a, b} and listed {b, c}, b
        // is updated, c is added and a is marked NOT_FOUND.
        gr.write(() -> {
            VcloudDiscoveryItem di = gr.reattach(item);
            Map<String, Vapp> stored = new HashMap<>();
            for (Vapp vapp : gr.getMultipleByAttribute(Vapp.class, null, "discoveryItem", di)) {
                stored.put(vapp.getUuid(), vapp);
            }
            Map<String, Vapp> found = new HashMap<>();
            for (VappRecord rec : vapps) {
                // A vApp whose VDC is not stored for this item is skipped, so a vApp stored
                // earlier ends up NOT_FOUND.
                VirtualDatacenter vdc = rec.getVdcHref() == null ? null
                        : virtualDatacenterService.getByUuidAndDiscoveryItem(VcloudUtils.getUuidFromDetailLink(rec.getVdcHref()), di);
                if (vdc == null) {
                    continue;
                }
                // The "vapp-" prefix is stripped, so the id matches stored uuids and the VM
                // records' container links.
                String uuid = VcloudUtils.getUuidFromDetailLink(rec.getLinkToDetails()).replace("vapp-", "");
                Vapp vapp = stored.remove(uuid);
                if (vapp == null) {
                    vapp = new Vapp().setUuid(uuid).setDiscoveryItem(di).setAdded(timestamp);
                }
                // String flags go through Boolean.parseBoolean, so null or anything but "true" (in
                // any case) is false; missing numbers become 0, except the hardware version, which
                // becomes null. The power state is ON only for the powered-on status code.
                vapp.setName(rec.getName()).setDescription(rec.getDescription()).setVdc(vdc).setOwnerName(rec.getOwnerName() == null ? "" : rec.getOwnerName())
                        .setStatus(rec.getStatus()).setIsEnabled(Boolean.parseBoolean(rec.getIsEnabled())).setIsBusy(Boolean.parseBoolean(rec.getIsBusy()))
                        .setIsAutoNature(false).setIsDeployed(Boolean.parseBoolean(rec.getIsDeployed()))
                        .setIsExpired(Boolean.parseBoolean(rec.getIsExpired())).setIsInMaintenanceMode(Boolean.parseBoolean(rec.getIsInMaintenanceMode()))
                        .setIsVdcEnabled(Boolean.parseBoolean(rec.getIsVdcEnabled())).setHonorBootOrder(false)
                        .setLowestHardwareVersionInVApp(toInteger(rec.getLowestHardwareVersionInVApp()))
                        .setPvdcHighestSupportedHardwareVersion(vdc.getHwVersion() == null ? 0 : vdc.getHwVersion().intValue())
                        .setDeploymentLeaseInSeconds(0L).setStorageLeaseInSeconds(0L)
                        .setMemoryAllocationMB(rec.getMemoryAllocationMB() == null ? 0L : Long.parseLong(rec.getMemoryAllocationMB()))
                        .setPowerState(VAPP_POWERED_ON.equals(rec.getStatus()) ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF)
                        .setUpdated(timestamp);
                vapp.setCondition(Hierarchical.CONDITION.NORMAL);
                found.put(uuid, gr.save(vapp));
            }
            for (Vapp gone : stored.values()) {
                gone.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                gone.setUpdated(timestamp);
                gr.save(gone);
            }
            // Only VMs of vApps found in this pass are candidates, so the VMs of a NOT_FOUND vApp
            // keep their condition.
            Map<String, VirtualMachine> storedVms = new HashMap<>();
            for (Vapp vapp : found.values()) {
                for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "vapp", vapp)) {
                    storedVms.put(vm.getUuid(), vm);
                }
            }
            for (VmRecord rec : vms) {
                // A VM whose container is not a vApp found in this pass is skipped.
                Vapp vapp = rec.getContainerHref() == null ? null
                        : found.get(VcloudUtils.getUuidFromDetailLink(rec.getContainerHref()).replace("vapp-", ""));
                if (vapp == null) {
                    continue;
                }
                // The "vm-" prefix is stripped, as storeDisks does when it builds its profile map.
                String uuid = VcloudUtils.getUuidFromDetailLink(rec.getLinkToDetails()).replace("vm-", "");
                VirtualMachine vm = storedVms.remove(uuid);
                if (vm == null) {
                    vm = new VirtualMachine().setUuid(uuid).setAdded(timestamp).setIsReplica(false);
                }
                // The vcloudId is rebuilt from the uuid, so uuid u gives "urn:vcloud:vm:u"; a
                // missing memory size stays null here, while the vApp gets 0.
                vm.setName(rec.getName()).setVcloudId("urn:vcloud:vm:" + uuid).setMorId(rec.getMoref()).setVapp(vapp)
                        .setGuestOs(rec.getGuestOs()).setCoreCount(toInteger(rec.getNumberOfCpus()))
                        .setMemorySize(rec.getMemoryMB() == null ? null : Long.parseLong(rec.getMemoryMB()))
                        .setHwVersion(toInteger(rec.getHardwareVersion()))
                        .setPowerState(VAPP_POWERED_ON.equals(rec.getStatus()) ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF)
                        .setIpAddresses(rec.getIpAddress() == null ? new ArrayList<>() : List.of(rec.getIpAddress()))
                        .setUpdated(timestamp);
                vm.setCondition(Hierarchical.CONDITION.NORMAL);
                gr.save(vm);
            }
            for (VirtualMachine gone : storedVms.values()) {
                gone.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                gone.setUpdated(timestamp);
                gr.save(gone);
            }
        });
    }

    /**
     * The disks of the VMs of each enabled vCenter with a login are read from the vCenter itself (a
     * vCenter that can't be read is only logged) and stored with the storage policy of the VM's VDC
     * that the VM's record names (none when it names none or one the VDC does not have).
     */
    private void storeDisks(VcloudDiscoveryItem item, List<VmRecord> records, DateTime timestamp) throws Exception {
        // Maps each VM uuid (with the same prefix strip as storeVapps) to the storage profile name
        // its record gives; a later record with the same uuid overwrites the earlier one.
        Map<String, String> profileNames = new HashMap<>();
        for (VmRecord rec : records) {
            profileNames.put(VcloudUtils.getUuidFromDetailLink(rec.getLinkToDetails()).replace("vm-", ""), rec.getStorageProfileName());
        }
        List<VirtualCenter> vcs = new ArrayList<>();
        // The vCenters are read in a read block first, so each remote connection is opened outside
        // any write.
        gr.read(() -> vcs.addAll(virtualCenterService.getWithDiscoveryItem(gr.reattach(item))));
        for (VirtualCenter vc : vcs) {
            // Only enabled vCenters with a username are read; update enables a vCenter when it
            // gives it a login.
            if (!vc.getEnabled() || vc.getUsername().isEmpty()) {
                continue;
            }
            // The connection is closed after its write; a failure to connect or to store for one
            // vCenter is logged, and the next vCenter is still tried.
            try (ServiceInstance si = VcloudUtils.createServiceInstance(vc)) {
                gr.write(() -> {
                    VirtualCenter local = gr.reattach(vc);
                    for (Vapp vapp : gr.getMultipleByAttribute(Vapp.class, null, "discoveryItem", gr.reattach(item))) {
                        List<VdcStorageProfile> profiles = vapp.getVdc().getVdcStorageProfiles();
                        // Only vApps whose virtual center is this one are handled, compared by id.
                        if (!local.getId().equals(vapp.getVirtualCenter().getId())) {
                            continue;
                        }
                        for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_VAPP, vapp)) {
                            // Only VMs marked NORMAL (found in this pass) that have a MOR id are
                            // read from the vCenter.
                            if (vm.getCondition().isNormal() && vm.getMorId() != null) {
                                // The profile is picked by name among the VDC's profiles; the
                                // first match wins, and no match gives null.
                                VdcStorageProfile profile = profiles.stream().filter(p -> p.getName().equals(profileNames.get(vm.getUuid()))).findFirst().orElse(null);
                                storeDisks(vm, VcloudUtils.createVm(vm.getMorId(), si), local, profile, timestamp);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Brings the VM's disks in line with its virtual hardware, as the VMware refresh does: a disk is
     * matched by its device key and placed on the datastore its file name names; disks the VM no
     * longer has are dropped.
     */
    void storeDisks(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine raw, VirtualCenter vc, VdcStorageProfile profile,
                            DateTime timestamp) {
        // Collects the disks seen in this pass; the VM's list is reconciled against it at the end.
        List<VirtualDisk> disks = new ArrayList<>();
        for (VirtualDevice device : raw.getConfig().getHardware().getDevice()) {
            // Only file-backed disks whose file name has a ']' after its first character count;
            // "[ds1] vm/vm.vmdk" yields datastore name "ds1".
            if (device instanceof com.vmware.vim25.VirtualDisk rawDisk && rawDisk.getBacking() instanceof VirtualDeviceFileBackingInfo backing
                    && backing.getFileName() != null && backing.getFileName().indexOf(']') > 0) {
                String datastoreName = backing.getFileName().substring(1, backing.getFileName().indexOf(']'));
                // The name must match one of the VM's datastores; a disk whose datastore is not
                // listed is not collected and is dropped below.
                for (com.vmware.vim25.mo.Datastore rawDatastore : raw.getDatastores()) {
                    if (!datastoreName.equals(rawDatastore.getName())) {
                        continue;
                    }
                    // A disk is matched by its device key against the stored identifier; a new one
                    // is created when there is no match.
                    VirtualDisk disk = vm.getVirtualDisks().stream().filter(d -> Integer.valueOf(rawDisk.getKey()).equals(d.getIdentifier()))
                            .findFirst().orElseGet(() -> new VirtualDisk().setInstalledInVm(vm).setIdentifier(rawDisk.getKey()));
                    // Without device info the name is numbered by position: when two disks have
                    // already been collected, the next one is "Hard disk 3". All three sizes are
                    // set to the capacity.
                    disk.setName(device.getDeviceInfo() == null ? "Hard disk " + (disks.size() + 1) : device.getDeviceInfo().getLabel())
                            .setCapacityInKb(rawDisk.getCapacityInKB()).setAllocatedInKb(rawDisk.getCapacityInKB())
                            .setAllocatedWithSnapshotsInKb(rawDisk.getCapacityInKB()).setType(VirtualDisk.TYPE.FLAT)
                            .setDatastore(datastoreService.store(rawDatastore, vc, timestamp)).setStorageProfile(profile)
                            .setSupportedState(VirtualDisk.SUPPORTED_STATE.SUPPORTED).setValid(true).setUpdated(timestamp);
                    disks.add(disk);
                }
            }
        }
        // retainAll keeps only the disks matched in this pass, and the rest are appended. With
        // stored keys {2000, 2001} and found {2001, 2002}, 2000 is dropped, 2001 is updated in
        // place and 2002 is added.
        vm.getVirtualDisks().retainAll(disks);
        disks.stream().filter(d -> !vm.getVirtualDisks().contains(d)).forEach(vm.getVirtualDisks()::add);
        gr.save(vm);
    }

    /**
     * Null or empty gives null; a value that is not a number throws NumberFormatException.
     */
    private static Integer toInteger(String value) {
        return value == null || value.isEmpty() ? null : Integer.valueOf(value);
    }

    /**
     * Returns the URL's host part, or the string itself when it has no host or is not a valid URI;
     * null gives null.
     */
    private static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        try {
            String host = URI.create(url).getHost();
            return host == null ? url : host;
        } catch (IllegalArgumentException e) {
            return url;
        }
    }
}
