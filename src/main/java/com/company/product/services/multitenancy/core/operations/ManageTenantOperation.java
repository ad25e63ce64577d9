/*
 * Records tenant creation, change and removal in the master data. Creation and update both run as
 * the master system and write the request into the tenant's desired fields through describe and
 * allocation, then mark the change as pending. For a new tenant the live description fields start
 * from the request and the live allocations start at zero. Removal disables a running tenant, runs
 * the removal lifecycle steps, deletes the record and, on destroy, the embedded database files,
 * then runs the after-removal steps and emits an event.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantRequest;
import com.company.product.services.multitenancy.core.event.TenantRemovedEvent;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantInitializationService;
import com.company.product.services.multitenancy.label.MultitenancyLabelService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.StatsInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates, changes and removes tenants (multitenancy mode). A new or changed tenant is recorded with its wanted
 * values; the tenant discovery that follows ({@link DiscoverTenantOperation}) builds it and applies them.
 */
@Component
public class ManageTenantOperation extends AbstractTenantOperation {

    @Autowired
    private ManageTenantStateOperation manageTenantStateOperation;
    @Autowired
    private TenantInitializationService tenantInitializationService;
    @Autowired
    private MultitenancyLabelService multitenancyLabelService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private DatabaseManagementService databaseManagementService;

    /**
     * Records a new tenant (multitenancy mode only). It is created (database, users, assignments) and enabled by
     * the tenant discovery that follows ({@code DiscoverTenantOperation}); until then its change is pending.
     */
    public Tenant createTenant(final CreateTenantRequest request) throws MultitenancyServiceException {
        // Checked before any record is built, so nothing is saved outside multitenancy mode.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            throw new MultitenancyServiceException(Lang.get("services.mt.not.multitenancy.mode"));
        }
        // Only a remote tenant needs the licence to allow remote tenants; a local tenant skips
        // this check.
        if (request.isRemoteTenant() && !licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false)) {
            throw new MultitenancyServiceException(Lang.get("services.remote.tenant.not.allowed"));
        }
        try {
            // The body runs as the master system; the value it returns is the method's result,
            // cast from the generic T.
            return new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // One timestamp is reused for the tenant, its stats and its inventory
                    // reference, so all of them carry the same added and updated time.
                    DateTime now = DatetimeUtils.getCurrentDatetime();
                    // A new tenant starts disabled with state OK, status NONE, progress 0 and
                    // change status CREATE_PENDING, and all four warning and error counters at 0.
                    // The temporary inventory nodes are stored as JSON from the shared Gson
                    // instance, or null when the request has none.
                    Tenant tenant = new Tenant()
                            .setUuid(UUID.randomUUID().toString())
                            .setType(request.isRemoteTenant() ? Tenant.TYPE.REMOTE_TENANT : Tenant.TYPE.LOCAL_TENANT)
                            .setStateInfo(new StateInfo().setEnabled(false).setState(Stateful.STATE.OK)
                                    .setStatus(StateInfo.STATUS.NONE).setProgress(0)
                                    .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING))
                            .setStatsInfo(new StatsInfo().setInsideWarnings(0L).setInsideErrors(0L)
                                    .setOutsideWarnings(0L).setOutsideErrors(0L).setAlarmState(StatsInfo.ALARM_STATE.OK)
                                    .setUpdated(now))
                            .setLicenseAllocationInfo(allocation(new LicenseAllocationInfo(), request, true))
                            .setTenantInventoryReference(new TenantInventoryReference()
                                    .setJsonInventoriesTemp(request.getTempInventoryNodes() != null
                                            ? SerializationUtils.getSharedGsonInstance().toJson(request.getTempInventoryNodes()) : null)
                                    .setAdded(now).setUpdated(now))
                            .setAdded(now)
                            .setUpdated(now);
                    // With isNew true the request is copied into the live name, email, phone,
                    // website, address and show-name fields as well as the desired ones.
                    describe(tenant, request, true);
                    // Only a remote tenant gets a RemoteTenantInfo, and it starts empty.
                    if (request.isRemoteTenant()) {
                        tenant.setRemoteTenantInfo(new RemoteTenantInfo());
                    }
                    // A missing label list is treated as empty, and null is passed as the current
                    // labels because the new tenant has none yet.
                    tenant.setLabels(multitenancyLabelService.syncLabels(
                            request.getLabels() != null ? request.getLabels() : List.of(), null));
                    // The instance returned by gr.save replaces the local one and is the one
                    // logged and returned.
                    tenant = gr.save(tenant);
                    alerter.l7info("services.mt.tenant.created", tenant.getName(), tenant.getUuid());
                    return (T) tenant;
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            // Any failure inside the closure is wrapped in a MultitenancyServiceException; the
            // mode and licence checks above throw theirs directly, without wrapping.
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Records the wanted changes of a tenant; the tenant discovery that follows applies them.
     */
    public Tenant updateTenant(final UpdateTenantRequest request) throws MultitenancyServiceException {
        try {
            return new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // A missing id raises the no-item exception, which the first catch below
                    // passes on unchanged.
                    Tenant tenant = gr.get(Tenant.class, request.getId());
                    if (tenant == null) {
                        throw new MultitenancyServiceException(Lang.get("common.no.item"));
                    }
                    // With isNew false only the desired description fields change; the live ones
                    // stay as they were.
                    describe(tenant, request, false);
                    // Updates the tenant's own allocation object in place: the desired values are
                    // overwritten and the live counts are kept.
                    allocation(tenant.getLicenseAllocationInfo(), request, false);
                    // Labels are synced only when the request carries a list; null leaves the
                    // tenant's labels unchanged, while an empty list is passed on to syncLabels.
                    if (request.getLabels() != null) {
                        tenant.setLabels(multitenancyLabelService.syncLabels(request.getLabels(), tenant.getLabels()));
                    }
                    // The temporary inventory nodes are replaced only when the request gives them
                    // and the tenant has an inventory reference; otherwise the stored value stays.
                    if (request.getTempInventoryNodes() != null && tenant.getTenantInventoryReference() != null) {
                        tenant.getTenantInventoryReference()
                                .setJsonInventoriesTemp(SerializationUtils.getSharedGsonInstance().toJson(request.getTempInventoryNodes()))
                                .setUpdated(DatetimeUtils.getCurrentDatetime());
                    }
                    StateInfo stateInfo = tenant.getStateInfo();
                    // A tenant still waiting to be created keeps CREATE_PENDING, so an update
                    // before creation does not turn it into CHANGE_PENDING; any other tenant is
                    // marked CHANGE_PENDING.
                    if (stateInfo != null && !stateInfo.getChangeStatus().createIsPending()) {
                        stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                    }
                    tenant.setUpdated(DatetimeUtils.getCurrentDatetime());
                    return (T) gr.save(tenant);
                }
            }.runAsMasterSystem();
        } catch (MultitenancyServiceException e) {
            // Rethrown as it is, so the no-item message is not wrapped in a second exception.
            throw e;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Removes a tenant: it is disabled, its services drop it, and its record goes; with {@code destroy} its
     * embedded database and folders are deleted too.
     */
    public void removeTenant(final RemoveTenantRequest request) throws MultitenancyServiceException {
        // An asynchronous removal runs in the task queue as the master system and reports through
        // success or failure on the request instead of throwing; the synchronous path throws to
        // the caller.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.mt.task.remove.name"), BasicAccountInfo.createMasterSystem(), factory -> {
                try {
                    doRemove(request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            doRemove(request);
        }
    }

    private void doRemove(final RemoveTenantRequest request) throws MultitenancyServiceException {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // The request's tenant is reattached before its fields are read; the id, name
                    // and remote flag are kept in locals because the record is deleted further
                    // down.
                    Tenant tenant = gr.reattach(request.getTenant());
                    String tid = tenant.getUuid();
                    String name = tenant.getName();
                    boolean remote = tenant.isRemoteTenant();
                    // A tenant still running is disabled first with failOnError set, so a failed
                    // disable aborts the removal before anything is deleted.
                    if (MultitenancyInfoService.isEnabled(tid)) {
                        manageTenantStateOperation.setEnabledState(new SetEnabledStateRequest().setEnable(false)
                                .setFailOnError(true).setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL)
                                .setTargetTenantUuids(List.of(tid)));
                    }
                    // The removal lifecycle steps run while the tenant record still exists.
                    tenantInitializationService.runRemoval(tid, name, remote, request.isDestroy());
                    // The record is removed only after the removal steps have returned.
                    gr.remove(gr.reattach(tenant));
                    // Drops the tenant from the running program's tenant view once its record is
                    // gone.
                    MultitenancyInfoService.removeTenant(tid);
                    // Files are deleted only on destroy for a local tenant, and only when its
                    // database is embedded; deleteQuietly does not throw, so either of the two H2
                    // files may be absent.
                    if (request.isDestroy() && !remote) {
                        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, false);
                        if (dc.isEmbedded()) {
                            FileUtils.deleteQuietly(dc.getH2DatabaseFile());
                            FileUtils.deleteQuietly(dc.getH2AlternativeDatabaseFile());
                        }
                    }
                    // The after-removal steps and the removed event come last, once the record and
                    // any files are gone; a failure earlier in the closure stops both.
                    tenantInitializationService.runAfterRemoval(tid, name, remote, request.isDestroy());
                    alerter.eventInfo(EventConstants.SOURCE.MT, new TenantRemovedEvent(name, request.isDestroy()));
                    return null;
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * The desired fields always receive the request values; email and address turn null into an
     * empty string through defaultString, while phone and website keep null.
     */
    private static void describe(Tenant tenant, CreateTenantRequest request, boolean isNew) {
        tenant.setNameDesired(request.getName())
                .setEmailDesired(StringUtils.defaultString(request.getEmail()))
                .setPhoneDesired(request.getPhone())
                .setWebsiteDesired(request.getWebsite())
                .setAddressDesired(StringUtils.defaultString(request.getAddress()))
                .setShowNameDesired(request.isShowName());
        if (isNew) {
            tenant.setName(request.getName())
                    .setEmail(StringUtils.defaultString(request.getEmail()))
                    .setPhone(request.getPhone())
                    .setWebsite(request.getWebsite())
                    .setAddress(StringUtils.defaultString(request.getAddress()))
                    .setShowName(request.isShowName());
        }
    }

    /**
     * Writes each desired allocation from the request; the NAS size and NAS subscription size
     * become 0L when the request has null.
     */
    private static LicenseAllocationInfo allocation(LicenseAllocationInfo lai, CreateTenantRequest r, boolean isNew) {
        lai.setAllocatedDesired(r.getAllocated())
                .setAllocatedForRtrDesired(r.getAllocatedForRtr())
                .setAllocatedProtectedVmsDesired(r.getAllocatedProtectedVms())
                .setAllocatedProtectedVmsForRtrDesired(r.getAllocatedProtectedVmsForRtr())
                .setAllocatedEc2InstancesDesired(r.getAllocatedEc2Instance())
                .setAllocatedPhysicalServersDesired(r.getAllocatedPhysicalServer())
                .setAllocatedPhysicalWorkstationsDesired(r.getAllocatedPhysicalWorkstation())
                .setAllocatedOffice365UsersDesired(r.getAllocatedOffice365User())
                .setAllocatedOracleDatabasesDesired(r.getAllocatedOracleDatabase())
                .setAllocatedTotalNasSizeDesired(r.getAllocatedNasSize() != null ? r.getAllocatedNasSize() : 0L)
                .setAllocatedTotalNasSizeSubscriptionDesired(r.getAllocatedNasSizeSubscription() != null ? r.getAllocatedNasSizeSubscription() : 0L)
                .setAllocatedForMonitoringDesired(r.getAllocatedForMonitoring())
                .setAllocatedMonitoredVms(r.getAllocatedMonitoredVm());
        // A new tenant's live allocations all start at zero, so nothing is allocated until the
        // desired values are applied; an update leaves the live counts untouched.
        if (isNew) {
            lai.setAllocated(0).setAllocatedForRtr(0).setAllocatedProtectedVms(0).setAllocatedProtectedVmsForRtr(0)
                    .setAllocatedEc2Instances(0).setAllocatedPhysicalServers(0).setAllocatedPhysicalWorkstations(0)
                    .setAllocatedOffice365Users(0).setAllocatedOracleDatabases(0).setAllocatedTotalNasSize(0L)
                    .setAllocatedTotalNasSizeSubscription(0L).setAllocatedForMonitoring(0);
        }
        return lai;
    }
}
