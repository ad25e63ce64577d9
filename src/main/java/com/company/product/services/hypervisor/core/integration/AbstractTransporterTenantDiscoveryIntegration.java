/*
 * Mirrors transporter hosts from the master tenant into a local tenant, for the one hypervisor
 * type returned by getType(). assignTransporterToLocalTenant first removes local master-derived
 * transporters of that type that are no longer assigned, along with their backup repositories. It
 * then splits the assigned vids into those that already have a local copy, which are updated in
 * place, and new ones, which are cloned from the master record, and saves both groups in one
 * batch. updateTenantTransporterToLocal runs the same copy-or-edit path for a single vid and can
 * emit an update event. Tenant-side lookups and saves run through
 * RunAsClosure.runAsSystem(tenantUuid). Subclasses add type-specific data through three hooks that
 * do nothing here.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.event.TransporterUpdatedEvent;
import com.company.product.services.transporter.transporterHost.TransporterHostDao;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Subclasses supply getType(), which decides which local transporters are eligible for removal.
 * They can also override the clone, update and relationship hooks.
 */
public abstract class AbstractTransporterTenantDiscoveryIntegration implements HypervisorTransporterTenantDiscoveryIntegration {

    @Autowired
    @Qualifier("AlerterTenantDiscovery")
    protected Alerter alerter;

    /**
     * Shared resolver used for both the master-side loads and, inside the tenant closures, the
     * local reads and writes.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private TransporterHostDao transporterHostDao;

    /**
     * Passes the request's single master vid as an edit, so the local copy is found by
     * masterTenantVid rather than cloned. Any Throwable is logged and swallowed, so the caller
     * gets no failure signal.
     */
    @Override
    public void updateTenantTransporterToLocal(final UpdateTenantTransporterRequest request) {
        try {
            // Taken before the copy so that secondsSpent covers the whole refresh. For example, a
            // start at 10:00:00 and an end at 10:00:07 gives 7.
            final DateTime startTime = DatetimeUtils.getCurrentDatetime();
            alerter.l7info("services.mt.refresh.assigned.transporter.start", request.getTransporterMasterVid(), getType().toString(),
                    request.getTenantUuid());
            handleCopyOrEditTransLocal(Arrays.asList(request.getTransporterMasterVid()), Lists.<String> newArrayList(),
                    request.getTenantUuid());

            if (request.isGenerateRefreshAlarm()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        // Re-reads the local transporter after the save in
                        // handleCopyOrEditTransLocal, so the event carries the updated entity.
                        TransporterHost trLocal = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid",
                                request.getTransporterMasterVid());
                        DateTime endTime = DatetimeUtils.getCurrentDatetime();
                        int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
                        alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER,
                                new TransporterUpdatedEvent(trLocal, secondsSpent).setTransient(false));
                        return null;
                    }
                }.runAsSystem(request.getTenantUuid());
            }

            alerter.l7info("services.mt.refresh.assigned.transporter.end", request.getTransporterMasterVid(), getType().toString(),
                    request.getTenantUuid());
        } catch (Throwable t) {
            alerter.l7info("services.mt.refresh.assigned.transporter.with.error", request.getTransporterMasterVid(),
                    getType().toString(), request.getTenantUuid());
            alerter.error(t);
        }

    }

    /**
     * Deletions run before the copy-or-edit step, and only the deletions add entries to the
     * response. Unlike the single refresh, any failure here is logged and rethrown wrapped in
     * HypervisorTenantDiscoveryIntegrationException.
     */
    @Override
    public AssignTransportersPerTypeResponse assignTransporterToLocalTenant(TransporterTenantDiscoveryRequest request)
            throws HypervisorTenantDiscoveryIntegrationException {
        AssignTransportersPerTypeResponse res = new AssignTransportersPerTypeResponse();

        try {
            // emptyIfNull keeps String.join from failing on a null vid list; a null list logs as
            // an empty string.
            alerter.l7info("services.mt.assigned.transporter.hvType.start", String.join(",", CollectionUtils.emptyIfNull(request.getTransMasterVid())),
                    getType().toString(), request.getTenantUuid());

            List<String> assignedMasterVid = request.getTransMasterVid();
            // firstly delete the transporters which are in the tenant but no longer assigned in master
            handleDeleteTransLocal(assignedMasterVid, request.getUnassignedRepositoryIDs(), request.getTenantUuid(), res);

            // With a null or empty assignment only the deletions run, and res holds just their
            // results.
            if (CollectionUtils.isNotEmpty(assignedMasterVid)) {
                // Worked split: assigned [a,b,c] with local copies of a and c gives edits [a,c]
                // and new [b].
                List<String> transEditMasterVids = getExistedTranVids(assignedMasterVid, request.getTenantUuid());
                List<String> transNewMasterVids = assignedMasterVid.stream().filter(a -> !transEditMasterVids.contains(a))
                        .collect(Collectors.toList());

                if (CollectionUtils.isEmpty(transEditMasterVids) && CollectionUtils.isEmpty(transNewMasterVids)) {
                    alerter.l7warn("services.mt.no.transporter.assigned", getType().toString(), request.getTenantUuid());
                } else {
                    handleCopyOrEditTransLocal(transEditMasterVids, transNewMasterVids, request.getTenantUuid());
                }
            }

            alerter.l7info("services.mt.assigned.transporter.hvType.end", String.join(",", CollectionUtils.emptyIfNull(request.getTransMasterVid())),
                    getType().toString(), request.getTenantUuid());

            return res;
        } catch (Throwable t) {
            alerter.l7error("services.mt.assigned.transporters.finish.with.error", getType().toString(),
                    request.getTenantUuid());
            alerter.error(t);
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }

    }

    /**
     * Called once for each newly cloned transporter, after cloneGeneralTransInfo and before the
     * masterTenantVid check.
     */
    protected void cloneExtraInfo(TransporterHost tranMaster, TransporterHost tranLocal) throws Exception {

    }

    /**
     * Called for each existing local copy, right after updateMasterToLocalTransporterData.
     */
    protected void updateExtraInfo(TransporterHost tranMaster, TransporterHost tranLocal) throws Exception {

    }

    /**
     * Clones the host, passing its vid from InventoryTypeService.toVid to cloneInstance. StateInfo
     * and RuntimeInfo are cloned separately and set on the copy only when the master has them;
     * RuntimeInfo is cloned with its own vid.
     */
    protected TransporterHost cloneGeneralTransInfo(TransporterHost masterTenantTrans) {
        TransporterHost transporterHost = (TransporterHost) masterTenantTrans
                .cloneInstance(InventoryTypeService.toVid(masterTenantTrans));
        StateInfo si = masterTenantTrans.getStateInfo();
        if (si != null) {
            StateInfo stateInfo = si.cloneInstance();
            transporterHost.setStateInfo(stateInfo);
        }

        RuntimeInfo riMaster = masterTenantTrans.getRuntimeInfo();
        if (riMaster != null) {
            RuntimeInfo riLocal = (RuntimeInfo) riMaster.cloneInstance(InventoryTypeService.toVid(riMaster));
            transporterHost.setRuntimeInfo(riLocal);
        }
        return transporterHost;
    }

    /**
     * Missing RuntimeInfo or StateInfo on the destination is replaced with an empty instance
     * first, so the two final updateItem calls always have a target. The source's sub-objects are
     * passed to them as they are.
     */
    protected void updateMasterToLocalTransporterData(TransporterHost source, TransporterHost destination) {
        destination.updateItem(source);
        if (destination.getRuntimeInfo() == null) {
            destination.setRuntimeInfo(new RuntimeInfo());
        }
        if (destination.getStateInfo() == null) {
            destination.setStateInfo(new StateInfo());
        }
        destination.getRuntimeInfo().updateItem(source.getRuntimeInfo());
        destination.getStateInfo().updateItem(source.getStateInfo());
    }

    /**
     * Called in the tenant context for every transporter in the batch, just before the single
     * gr.save.
     */
    protected void updateEntityRelationship(TransporterHost tranLocal, String tenantUuid) throws Exception {

    }

    /**
     * Selects local transporters that have a masterTenantVid and whose vid is not in the assigned
     * list. When that list is null or empty, the NIN criterion is skipped, so every master-derived
     * transporter of this type becomes a removal candidate.
     */
    private void handleDeleteTransLocal(List<String> assignedTranMasterVids, List<Long> unAssignedRepoMasterId, String tenantUuid,
            final AssignTransportersPerTypeResponse response) throws Exception {

        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Runs the same DAO cleanup as handleCopyOrEditTransLocal, inside a write and
                // before the transporter query.
                gr.write(() -> transporterHostDao.clearOrphanVmwareReferencesOnTransporterExtras());

                List<FilterCriterion> criteria = new ArrayList<>();

                criteria.add(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NOT_NULL));
                if (CollectionUtils.isNotEmpty(assignedTranMasterVids)) {
                    FilterCriterion e = FilterCriterion.create("masterTenantVid",
                            FilterCriterion.TYPE.NIN, assignedTranMasterVids);
                    criteria.add(e);
                }
                List<TransporterHost> list = gr.getList(TransporterHost.class, Filter.create(criteria)).getList();
                if (CollectionUtils.isNotEmpty(list)) {
                    // The query does not filter by type, so candidates are narrowed in memory by
                    // converting each entity's type to the DTO enum and comparing it with
                    // getType().
                    List<TransporterHost> removes = list.stream().filter(t -> {
                        TransporterHostDto.TYPE type = DtoHelperService.convertTo(TransporterHostDto.TYPE.class, t.getType());
                        return type == getType();
                    }).collect(Collectors.toList());

                    // Each removal is attempted independently; its outcome is recorded in the
                    // response with the transporter's name and masterTenantVid, whether it
                    // succeeded or not.
                    for (TransporterHost remove : removes) {
                        AssignTransportersPerTypeResponse.ASSIGN_RESULT assignResult = removeLocalTransporter(remove,
                                unAssignedRepoMasterId, tenantUuid);
                        response.addTrans(new TransporterHostDto().setName(remove.getName())
                                .setMasterTenantVid(remove.getMasterTenantVid()), assignResult);
                    }

                    alerter.l7info("services.mt.remove.unassigned.local.transporters.finish", getType(), tenantUuid);
                }

                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    // failures are reported through the returned result instead of being thrown
    private AssignTransportersPerTypeResponse.ASSIGN_RESULT removeLocalTransporter(TransporterHost tranLocal,
            List<Long> unAssignedRepoMasterId, String tenantUuid) throws Exception {
        // Validates every repository on the transporter before removing any of them, then removes
        // them one by one, then removes the transporter. A failed validation lands in the outer
        // catch as OTHER_ERROR with nothing removed. A repository that cannot be removed returns
        // BLOCKING_BY_OTHERS; repositories removed before it stay removed, and the transporter is
        // kept.
        return new RunAsClosure() {
            @Override
            public <T> T execute() {
                try {
                    alerter.l7info("services.mt.remove.unassigned.local.transporter.start", tranLocal.getName(),
                            tranLocal.getMasterTenantVid(), tenantUuid);
                    // remove repositories on the local transporter
                    List<BackupRepository> brRemoves = gr.getMultipleByAttribute(BackupRepository.class, null, "transporterHost",
                            tranLocal);

                    for (BackupRepository brRemove : brRemoves) {
                        // Each repository must itself come from the master, with a non-null
                        // masterTenantVid. The numeric id from its vid must also be in the
                        // unassigned list; for example, a vid resolving to id 42 requires 42 in
                        // unAssignedRepoMasterId.
                        ValidationUtils.assertNotNull(brRemove.getMasterTenantVid(),
                                "services.mt.remove.unassigned.local.transporter.error1", brRemove.getName(), tranLocal.getName(),
                                tranLocal.getMasterTenantVid(), tenantUuid);
                        boolean assertTrue = unAssignedRepoMasterId
                                .contains(InventoryTypeService.getIdFromVid(brRemove.getMasterTenantVid()));
                        ValidationUtils.assertOneTrue(new Boolean[] { assertTrue },
                                "services.mt.remove.unassigned.local.transporter.error2",
                                brRemove.getName(), brRemove.getMasterTenantVid(), tranLocal.getName(),
                                tranLocal.getMasterTenantVid(), tenantUuid);
                    }

                    if (brRemoves.size() > 0) {
                        for (BackupRepository brRemove : brRemoves) {
                            try {
                                // Checked per repository just before its removal, so the loop
                                // stops at the first repository that cannot proceed.
                                OperationCheckResponse canRemoveRes = backupService.canRemove(brRemove);
                                if (!canRemoveRes.isCanProceed()) {
                                    return (T) AssignTransportersPerTypeResponse.ASSIGN_RESULT.BLOCKING_BY_OTHERS;
                                }
                                
                                RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest()
                                        .setBackupRepository(brRemove).setDestroy(false);
                                // Runs the removal synchronously, so it has finished before the
                                // next repository is handled and before the transporter's own
                                // check.
                                request.setAsync(false);
                                backupService.remove(request);
                                alerter.l7info("services.mt.removed.old.assigned.repository.successfully", brRemove.getName(),
                                        brRemove.getMasterTenantVid());

                            } catch (Throwable t) {
                                alerter.l7info("services.mt.removed.old.assigned.repository.failed", brRemove.getName(),
                                        brRemove.getMasterTenantVid());
                                return (T) AssignTransportersPerTypeResponse.ASSIGN_RESULT.BLOCKING_BY_OTHERS;
                            }

                        }
                    }

                    // fromMasterTenant is set because this removal is driven by the master
                    // assignment.
                    CanRemoveTransporterRequest crRemoveTran = new CanRemoveTransporterRequest().setTransporterHost(tranLocal)
                            .setFromMasterTenant(true);
                    OperationCheckResponse canRemoveRes = transporterService.canRemove(crRemoveTran);
                    // Here only the presence of blocking items decides; the repository check above
                    // uses isCanProceed instead.
                    if (CollectionUtils.isNotEmpty(canRemoveRes.getBlockingItems())) {
                        return (T) AssignTransportersPerTypeResponse.ASSIGN_RESULT.BLOCKING_BY_OTHERS;
                    }

                    RemoveTransporterRequest request = new RemoveTransporterRequest().setInstance(tranLocal).setDestroy(false);
                    // Synchronous, so OK is returned only after the removal call has completed.
                    request.setAsync(false);
                    transporterService.remove(request);
                    alerter.l7info("services.mt.remove.unassigned.local.transporter.finish", tranLocal.getName(),
                            tranLocal.getMasterTenantVid(), tenantUuid);

                    return (T) AssignTransportersPerTypeResponse.ASSIGN_RESULT.OK;
                } catch (Throwable t) {
                    alerter.l7info("services.mt.remove.unassigned.local.transporter.finish.with.error", tranLocal.getName(),
                            tranLocal.getMasterTenantVid(), tenantUuid);
                    alerter.error(t);
                    return (T) AssignTransportersPerTypeResponse.ASSIGN_RESULT.OTHER_ERROR;
                }

            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Looks up, in the tenant context, local transporters whose masterTenantVid is in the given
     * list and returns those vids, or an empty list when none match. No type filter is applied
     * here.
     */
    private List<String> getExistedTranVids(List<String> assignedTranMasterVids, String tenantUuid) throws Exception {
        return new RunAsClosure() {

            @Override
            public <T> T execute() {
                Filter filter = Filter.create(FilterCriterion.create("masterTenantVid",
                        FilterCriterion.TYPE.IN, assignedTranMasterVids));
                List list = gr.getList(TransporterHost.class, filter).getList();
                return (T) (CollectionUtils.isNotEmpty(list) ? list.stream()
                        .map(t -> ((TransporterHost) t).getMasterTenantVid()).collect(Collectors.toList()) : Lists.newArrayList());
            }
        }.runAsSystem(tenantUuid);

    }

    /**
     * Loads the master transporters by the numeric ids taken from the vids, without switching
     * tenant. New ones are cloned and edits are merged into their local copies, and everything is
     * saved in one call inside the tenant closure. Any exception before that save leaves the whole
     * batch unsaved.
     */
    private void handleCopyOrEditTransLocal(List<String> transEditMasterVids, List<String> transNewMasterVids, String tenantUuid)
            throws Exception {
        gr.write(() -> transporterHostDao.clearOrphanVmwareReferencesOnTransporterExtras());

        List<Long> editIdsInMaster = transEditMasterVids.stream().map(InventoryTypeService::getIdFromVid)
                .collect(Collectors.toList());
        List<Long> newIdsInMaster = transNewMasterVids.stream().map(InventoryTypeService::getIdFromVid)
                .collect(Collectors.toList());

        List<TransporterHost> transporterMasterEdits = gr.get(TransporterHost.class, editIdsInMaster);
        List<TransporterHost> transporterMasterNews = gr.get(TransporterHost.class, newIdsInMaster);
        // Sized for every new and edited transporter, although duplicate new vids are skipped
        // below.
        List<TransporterHost> saved = new ArrayList<>(transporterMasterEdits.size() + transporterMasterNews.size());
        List<String> masterVids = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(transporterMasterNews)) {

            for (TransporterHost tranMaster : transporterMasterNews) {
                TransporterHost tranLocal = cloneGeneralTransInfo(tranMaster);
                cloneExtraInfo(tranMaster, tranLocal);
                // A clone without masterTenantVid aborts the whole batch with "common.no.item",
                // before anything is saved.
                ValidationUtils.assertNotNull(tranLocal.getMasterTenantVid(), "common.no.item");
                // De-duplicates only the new transporters by masterTenantVid; for example, two
                // clones with the same vid produce one save entry.
                if (!masterVids.contains(tranLocal.getMasterTenantVid())) {
                    saved.add(tranLocal);
                    masterVids.add(tranLocal.getMasterTenantVid());
                }
                
            }
            alerter.l7info("services.mt.add.new.assigned.local.transporters", String.join(",", masterVids), getType(), tenantUuid);
        }

        // The check uses the vid list, but the loop walks the master entities actually loaded for
        // those ids.
        if (CollectionUtils.isNotEmpty(transEditMasterVids)) {
            for (TransporterHost tranMaster : transporterMasterEdits) {
                // The master vid is recomputed from the loaded entity and used to find the local
                // copy whose masterTenantVid equals it.
                String masterVid = InventoryTypeService.toVid(tranMaster);
                TransporterHost tranLocal = new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        return (T) gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterVid);
                    }
                }.runAsSystem(tenantUuid);

                updateMasterToLocalTransporterData(tranMaster, tranLocal);
                updateExtraInfo(tranMaster, tranLocal);
                saved.add(tranLocal);

            }
            alerter.l7info("services.mt.edit.old.assigned.local.transporters", String.join(",", transEditMasterVids), getType(),
                    tenantUuid);

        }

        // Hooks run before the save, so a failing updateEntityRelationship stops the whole batch
        // from being saved.
        new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {
                for (TransporterHost local : saved) {
                    updateEntityRelationship(local, tenantUuid);
                }
                gr.save(saved);

                // Logs the vids in save order: the new transporters first, then the edited ones.
                List<String> assigned = saved.stream().map(TransporterHost::getMasterTenantVid).collect(Collectors.toList());

                alerter.l7info("services.mt.assigned.transporters.success", String.join(",", assigned), getType(), tenantUuid);
                return null;
            }
        }.runAsSystem(tenantUuid);

    }

}
