package com.company.product.services.ict.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.SourceItemNotAvailableRunAlarm;
import com.company.product.services.ict.events.VmMappingsRemovedEvent;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.events.VmNewDiskNotAddedAlarm;
import com.company.product.services.ict.events.VmNewNicAddedAlarm;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.model.RemoveSourceItemModification;
import com.company.product.services.ict.utility.CheckRequest;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Collects the inventory changes of one source object of a job or site recovery action and
 * decides whether the object may run. A subclass per hypervisor type picks the checks for each
 * job or action type (doCheckSourceObjectForIct); the checks themselves are here, with hooks the
 * subclasses override where their inventory differs.
 * <p>
 * Each check returns a CheckResult and also merges it into the response at once, so later checks
 * see what earlier ones decided; postprocessCheckResponse merges the whole list at the end.
 * Changes to apply to the job (new disks, a removed source...) are added to the response as
 * modifications; alarms about the run are raised only for a job run (REASON.JOB_RUN).
 */
public abstract class AbstractCollectIctChangesOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected IctOperationUtilityService ictOperationUtilityService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected SettingsService settingsService;

    /**
     * The inventory type enum of the hypervisor; only sources of these types are checked here.
     */
    protected abstract Class<? extends Enum> getValidTypeClass();

    protected abstract RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request)
            throws IctServiceException;

    /**
     * Whether the source vid is of this hypervisor's inventory types.
     */
    public boolean isValidSourceVid(String sourceVid) {
        return sourceVid != null && InventoryUtils.isVidOfTypeClass(getValidTypeClass(), sourceVid);
    }

    /**
     * Checks the source object; see doCheckSourceObjectForIct.
     */
    public RunIctOnSourceObjectResponse checkSourceObjectForIct(RunIctOnSourceObjectRequest request)
            throws IctServiceException {
        RunIctOnSourceObjectResponse response = doCheckSourceObjectForIct(request);
        alerter.l7info(ictOperationUtilityService.createLogPrefixOptions(request.getSourceObjectParent()),
                "services.ict.so.result", request.getSourceObject() == null ? null : request.getSourceObject().getSourceVid(),
                response.getRun(), response.getRetry(), response.getModifications().size());
        return response;
    }

    protected CheckRequest toCheckRequest(RunIctOnSourceObjectRequest request) {
        return new CheckRequest()
                .setSourceObject(request.getSourceObject())
                .setSourceVid(request.getSourceObject() == null ? null : request.getSourceObject().getSourceVid())
                .setSourceObjectParent(request.getSourceObjectParent())
                .setIgnoreParentEntityStateDuringIct(request.isIgnoreParentEntityStateDuringIct())
                .setReason(request.getReason())
                .setActivity(request.getActivity());
    }

    // ------------------------------------------------------------------ merging

    /**
     * Merges the results into the response: the strongest run decision wins (FAIL over SKIP over
     * FORCE_INITIAL over NEUTRAL) and any PROHIBITED retry prohibits. Null results are ignored.
     */
    protected void postprocessCheckResponse(RunIctOnSourceObjectResponse response, List<CheckResult> checkResults) {
        if (checkResults == null) {
            return;
        }
        for (CheckResult result : checkResults) {
            merge(response, result);
        }
    }

    protected CheckResult merge(RunIctOnSourceObjectResponse response, CheckResult result) {
        if (result == null) {
            return null;
        }
        if (severity(result.getRun()) > severity(response.getRun())) {
            response.setRun(result.getRun());
        }
        if (result.getRetry() == RunIctOnSourceObjectResponse.RETRY.PROHIBITED) {
            response.setRetry(RunIctOnSourceObjectResponse.RETRY.PROHIBITED);
        }
        return result;
    }

    private static int severity(RunIctOnSourceObjectResponse.RUN run) {
        return switch (run) {
            case FAIL -> 3;
            case SKIP -> 2;
            case FORCE_INITIAL -> 1;
            case NEUTRAL -> 0;
        };
    }

    protected static CheckResult neutral() {
        return new CheckResult(RunIctOnSourceObjectResponse.RUN.NEUTRAL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL);
    }

    /**
     * Setting system.job.auto.remove.inaccessible.vm: sources that are gone leave their jobs.
     */
    protected boolean isAutoRemoveNotFoundOrInvalid() {
        return Boolean.TRUE.equals(settingsService.getBooleanValue(SettingsConstants.SYSTEM_JOB_AUTO_REMOVE_INACCESSIBLE_VM, false));
    }

    /**
     * Setting system.job.ict.skip.new.disk: new disks of protected VMs are not added.
     */
    protected boolean shouldSkipNewDisk() {
        return Boolean.TRUE.equals(settingsService.getBooleanValue(SettingsConstants.SYSTEM_JOB_ICT_SKIP_NEW_DISK, false));
    }

    // ------------------------------------------------------------------ source item

    /**
     * Checks the source item of the request: it must exist, be valid and (unless the parent's
     * state is to be ignored) be accessible; then its components are compared with the object's
     * mappings. A missing or invalid source fails a job run without retry and, when the setting
     * allows, is removed from the job; an inaccessible one fails the run.
     */
    protected CheckResult updateSourceItem(CheckRequest request, RunIctOnSourceObjectResponse response) throws Exception {
        SourceObject sourceObject = request.getSourceObject();
        String sourceVid = request.getSourceVid() != null ? request.getSourceVid()
                : (sourceObject == null ? null : sourceObject.getSourceVid());
        Identifiable parent = request.getSourceObjectParent();
        IctService.REASON reason = request.getReason();
        boolean isRunCheck = IctService.REASON.JOB_RUN.equals(reason);
        Job job = ictOperationUtilityService.getJob(parent);
        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(parent);
        boolean autoRemove = isAutoRemoveNotFoundOrInvalid();
        Options logPrefix = ictOperationUtilityService.createLogPrefixOptions(parent);

        Identifiable item = sourceVid == null ? null : InventoryUtils.get(gr, sourceVid);
        if (item == null) {
            response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
            alerter.l7warn(logPrefix, "services.ict.so.not.found", sourceVid);
            if (autoRemove && sourceObject != null) {
                response.addToModification(new RemoveSourceItemModification(sourceVid, sourceObject.getName(),
                        RemoveSourceItemModification.CAUSE.MISSING_IN_DB));
            }
            return merge(response, isRunCheck
                    ? new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.PROHIBITED)
                    : neutral());
        }

        if (!(item instanceof SourceItem sourceItem)) {
            return merge(response, neutral());
        }

        if (!isSourceItemValid(sourceItem, reason)) {
            response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_INVALID);
            if (isRunCheck) {
                showInvalidSourceItemAlarm(sourceItem, job, request.getActivity(), hvType, autoRemove);
            }
            if (autoRemove && sourceObject != null) {
                response.addToModification(new RemoveSourceItemModification(sourceVid, sourceItem.getName(),
                        RemoveSourceItemModification.CAUSE.SOURCE_ITEM_INVALID));
            }
            return merge(response, isRunCheck
                    ? new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.PROHIBITED)
                    : neutral());
        }

        if (!request.isIgnoreParentEntityStateDuringIct() && !sourceItem.isAccessible()) {
            Hierarchical.CONDITION condition = sourceItem.getCondition();
            if (condition == Hierarchical.CONDITION.NOT_FOUND && autoRemove && sourceObject != null) {
                response.addToModification(new RemoveSourceItemModification(sourceVid, sourceItem.getName(),
                        RemoveSourceItemModification.CAUSE.INACCESSIBLE_ON_HOST));
            }
            if (isRunCheck) {
                if (!notifySourceItemNotAvailableInsteadOfIct2(job, sourceItem, condition, request.getActivity(), hvType, sourceVid)) {
                    JobTypeDescriptor descriptor = eventRenderingService.describe(request.getActivity(), hvType);
                    alerter.alarmError(EventConstants.SOURCE.ICT,
                            new SourceItemNotAvailableRunAlarm(job, sourceItem, condition, descriptor));
                }
                return merge(response, new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL));
            }
            return merge(response, neutral());
        }

        CheckResult result = sourceObject == null ? null
                : updateSourceItemComponents(job, sourceObject, sourceItem, request.getActivity(), hvType, isRunCheck);
        // the components check needs the response for modifications; see updateSourceItemComponents
        if (sourceObject != null && item instanceof VirtualMachine vm) {
            collectComponentChanges(job, sourceObject, parent, vm, request.getActivity(), hvType, response);
        }
        return merge(response, result == null ? neutral() : result);
    }

    /**
     * Hook for checks of the source item's components that are particular to the hypervisor
     * (for example folders of a share). Null means nothing to report.
     */
    protected CheckResult updateSourceItemComponents(Job job, SourceObject sourceObject, SourceItem sourceItem,
                                                     EventConstants.ACTIVITY activity, CommonConstants.HvType hvType,
                                                     boolean isRunCheck) throws Exception {
        return null;
    }

    /**
     * Compares the disks and network adapters of the VM with the object's mappings: a new
     * component is reported (and remapped when it replaces a component with the same identifier
     * that is gone), and mappings whose component is gone are reported for removal.
     */
    protected void collectComponentChanges(Job job, SourceObject sourceObject, Identifiable parent, VirtualMachine vm,
                                           EventConstants.ACTIVITY activity, CommonConstants.HvType hvType,
                                           RunIctOnSourceObjectResponse response) throws Exception {
        List<? extends ComponentMapping> mappings = sourceObject.getComponentMappings();
        if (mappings == null) {
            return;
        }
        Map<String, ComponentMapping> byVid = new HashMap<>();
        Map<String, ComponentMapping> byIdentifier = new HashMap<>();
        for (ComponentMapping mapping : mappings) {
            if (mapping.getSourceVid() != null) {
                byVid.put(mapping.getSourceVid(), mapping);
            }
            if (mapping.getSourceIdentifier() != null) {
                byIdentifier.put(mapping.getSourceIdentifier(), mapping);
            }
        }
        Set<String> presentVids = new HashSet<>();
        Set<ComponentMapping> remapped = new HashSet<>();
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, hvType);

        if (vm.getVirtualDisks() != null) {
            for (VmVirtualDisk disk : vm.getVirtualDisks()) {
                String diskVid = InventoryTypeService.toVid((Identifiable) disk);
                presentVids.add(diskVid);
                if (byVid.containsKey(diskVid)) {
                    continue;
                }
                ComponentMapping existing = replacedMapping(byIdentifier.get(disk.getDiskIdentifier()));
                if (existing != null) {
                    remapped.add(existing);
                    response.addToModification(new VmNewDiskAddedAlarm(job, vm, (Identifiable) disk, existing, descriptor));
                } else if (shouldAddNewDiskMapping(sourceObject, parent, vm, disk, activity, response)) {
                    response.addToModification(new VmNewDiskAddedAlarm(job, vm, (Identifiable) disk, null, descriptor));
                } else {
                    response.addToModification(new VmNewDiskNotAddedAlarm(job, (Identifiable) disk, vm, descriptor));
                }
            }
        }
        if (vm.getVirtualNics() != null) {
            for (VmVirtualNic nic : vm.getVirtualNics()) {
                String nicVid = InventoryTypeService.toVid((Identifiable) nic);
                presentVids.add(nicVid);
                if (byVid.containsKey(nicVid)) {
                    continue;
                }
                ComponentMapping existing = replacedMapping(byIdentifier.get(nic.getNicIdentifier()));
                if (existing != null) {
                    remapped.add(existing);
                }
                response.addToModification(new VmNewNicAddedAlarm(job, vm, (Identifiable) nic, existing));
            }
        }

        List<ComponentMapping> gone = new ArrayList<>();
        for (ComponentMapping mapping : mappings) {
            String vid = mapping.getSourceVid();
            if (vid == null || presentVids.contains(vid) || remapped.contains(mapping)) {
                continue;
            }
            if ((InventoryTypeService.isVirtualDisk(vid) || isNicVid(vid)) && !InventoryUtils.exists(gr, vid)) {
                gone.add(mapping);
            }
        }
        if (!gone.isEmpty()) {
            response.addToModification(new VmMappingsRemovedEvent(gone));
        }
    }

    /**
     * The mapping a new component takes over: one with the same identifier whose own component is
     * gone from the inventory.
     */
    private ComponentMapping replacedMapping(ComponentMapping candidate) {
        if (candidate == null || candidate.getSourceVid() == null) {
            return null;
        }
        return InventoryUtils.exists(gr, candidate.getSourceVid()) ? null : candidate;
    }

    private boolean isNicVid(String vid) {
        return InventoryTypeService.isVirtualNic(vid);
    }

    /**
     * Whether a new disk of the VM is added to the object; by default unless the settings say to
     * skip new disks.
     */
    protected boolean shouldAddNewDiskMapping(SourceObject sourceObject, Identifiable sourceObjectParent,
                                              VirtualMachine sourceVm, VmVirtualDisk vd,
                                              EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response)
            throws Exception {
        return !shouldSkipNewDisk();
    }

    /**
     * Whether the source item can be protected at all (for example not a template); valid by
     * default.
     */
    protected boolean isSourceItemValid(SourceItem sourceItem, IctService.REASON reason) {
        return true;
    }

    /**
     * Raised for an invalid source item on a job run; by default logs a warning.
     */
    protected void showInvalidSourceItemAlarm(SourceItem sourceItem, Job job, EventConstants.ACTIVITY activity,
                                              CommonConstants.HvType hvType, boolean autoRemoveNotFoundOrInvalid) {
        alerter.l7warn(Options.prefixedBy(job), "services.ict.so.invalid", sourceItem.getName(), autoRemoveNotFoundOrInvalid);
    }

    /**
     * A subclass may report an unavailable source its own way and return true; by default the
     * generic "source not available" alarm is raised.
     */
    protected boolean notifySourceItemNotAvailableInsteadOfIct2(Job job, SourceItem sourceItem, Hierarchical.CONDITION condition,
                                                                EventConstants.ACTIVITY activity, CommonConstants.HvType hvType,
                                                                String sourceVid) {
        return false;
    }

    /**
     * The highest item from the given one up to the root whose condition is not normal, or null.
     */
    protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item) {
        Hierarchical lastNotAccessible = null;
        int depth = 0;
        while (item != null && depth++ < 64) {
            if (item.getCondition() != Hierarchical.CONDITION.NORMAL) {
                lastNotAccessible = item;
            }
            item = item.getParent();
        }
        return lastNotAccessible instanceof Identifiable identifiable
                ? new NotAvailableItemInfo(identifiable, lastNotAccessible.getCondition())
                : null;
    }

    // ------------------------------------------------------------------ backups as sources

    /**
     * Checks a backup object that is the source of the object (recovery, backup copy...): it
     * must exist and be accessible for a run.
     */
    protected CheckResult updateSourceBo(Identifiable sourceObjectParent, String sourceVid, EventConstants.ACTIVITY activity,
                                         RunIctOnSourceObjectResponse response) throws Exception {
        Object item = sourceVid == null ? null : InventoryUtils.get(gr, sourceVid);
        Options logPrefix = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
        if (item == null) {
            response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
            alerter.l7warn(logPrefix, "services.ict.so.not.found", sourceVid);
            return merge(response, new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.PROHIBITED));
        }
        if (item instanceof BackupObject bo && !bo.isAccessible()) {
            alerter.l7warn(logPrefix, "services.ict.bo.not.accessible", bo.getName());
            return merge(response, new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL));
        }
        return merge(response, neutral());
    }

    /**
     * Checks the savepoint a job object restores or copies from: the object's chosen savepoint,
     * else the latest one of its backup (or of a replica, which holds its own). For a run it must
     * exist (checkExists), its backup must be accessible (checkAccessible), and with
     * checkTargetNeeded a restore without any savepoint cannot be retried.
     */
    protected CheckResult checkLatestSavepoint(IctService.REASON reason, EventConstants.ACTIVITY activity,
                                               RunIctOnSourceObjectResponse response, SourceObject sourceObject,
                                               Identifiable sourceObjectParent, boolean checkAccessible,
                                               boolean checkExists, boolean checkTargetNeeded) throws Exception {
        if (!IctService.REASON.JOB_RUN.equals(reason)) {
            return merge(response, neutral());
        }
        Options logPrefix = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
        Object source = InventoryUtils.get(gr, sourceObject.getSourceVid());
        Savepoint savepoint = sourceObject.getSavepointVid() == null ? null : InventoryUtils.get(gr, sourceObject.getSavepointVid());
        if (savepoint == null && source instanceof HasSavepoints holder) {
            savepoint = holder.getLastSavepoint();
        }
        if (checkExists && savepoint == null) {
            alerter.l7warn(logPrefix, "services.ict.so.no.savepoint", sourceObject.getSourceVid());
            return merge(response, new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL,
                    checkTargetNeeded ? RunIctOnSourceObjectResponse.RETRY.PROHIBITED : RunIctOnSourceObjectResponse.RETRY.NEUTRAL));
        }
        if (checkAccessible && source instanceof BackupObject bo && !bo.isAccessible()) {
            alerter.l7warn(logPrefix, "services.ict.bo.not.accessible", bo.getName());
            return merge(response, new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL));
        }
        return merge(response, neutral());
    }

    protected CheckResult checkRecovery(IctService.REASON reason, EventConstants.ACTIVITY activity,
                                        RunIctOnSourceObjectResponse response, SourceObject sourceObject,
                                        Identifiable sourceObjectParent) throws Exception {
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, true);
    }

    // ------------------------------------------------------------------ targets

    /**
     * A backup whose target backup is gone starts a new chain: the run becomes an initial one
     * when the object asks for that (FORCE_INITIAL_RUN_IF_NO_TARGET).
     */
    protected CheckResult checkBackup(IctService.REASON reason, EventConstants.ACTIVITY activity,
                                      RunIctOnSourceObjectResponse response, SourceObject sourceObject,
                                      Identifiable sourceObjectParent) throws Exception {
        if (!IctService.REASON.JOB_RUN.equals(reason)) {
            return merge(response, neutral());
        }
        boolean targetGone = sourceObject.getTargetVid() != null && !InventoryUtils.exists(gr, sourceObject.getTargetVid());
        if ((targetGone || sourceObject.getTargetVid() == null)
                && sourceObject.getFlags() != null && sourceObject.hasFlag(SourceObject.FORCE_INITIAL_RUN_IF_NO_TARGET)) {
            return merge(response, new CheckResult(RunIctOnSourceObjectResponse.RUN.FORCE_INITIAL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL));
        }
        return merge(response, neutral());
    }

    /**
     * A replica that is gone is made again (initial run); an existing replica is checked for
     * having been moved (checkReplicaMigration) and for source disks that grew beyond it.
     */
    protected CheckResult checkReplication(IctService.REASON reason, EventConstants.ACTIVITY activity,
                                           RunIctOnSourceObjectResponse response, SourceObject sourceObject,
                                           Identifiable sourceObjectParent) throws Exception {
        String targetVid = sourceObject.getTargetVid();
        if (targetVid == null || targetVid.isEmpty()) {
            return merge(response, neutral());
        }
        Object target = InventoryUtils.get(gr, targetVid);
        if (target == null) {
            return merge(response, IctService.REASON.JOB_RUN.equals(reason)
                    ? new CheckResult(RunIctOnSourceObjectResponse.RUN.FORCE_INITIAL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL)
                    : neutral());
        }
        Job job = ictOperationUtilityService.getJob(sourceObjectParent);
        Identifiable source = InventoryUtils.get(gr, sourceObject.getSourceVid());
        CheckResult migration = merge(response, checkReplicaMigration(sourceObject, job, reason, response, source));
        if (IctService.REASON.JOB_RUN.equals(reason) && source instanceof VirtualMachine sourceVm
                && target instanceof VirtualMachine targetVm && isSourceDiskExtend(sourceVm, targetVm)) {
            alerter.l7info(ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent),
                    "services.ict.source.disk.extended", sourceVm.getName());
            return merge(response, new CheckResult(RunIctOnSourceObjectResponse.RUN.FORCE_INITIAL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL));
        }
        return migration == null ? neutral() : migration;
    }

    /**
     * Hook for replicas moved on the target side; nothing to report by default.
     */
    protected CheckResult checkReplicaMigration(SourceObject sourceObject, Job job, IctService.REASON reason,
                                                RunIctOnSourceObjectResponse response, Identifiable source) {
        return neutral();
    }

    /**
     * Whether a source disk grew beyond its replica disk; never by default.
     */
    protected boolean isSourceDiskExtend(VirtualMachine sourceVm, VirtualMachine targetVM) {
        return false;
    }

    /**
     * Warns on a job run when the source is itself a replica made by this product: protecting it
     * works, but usually the original is meant.
     */
    protected CheckResult checkUnsupportedProtectionAlarm(IctService.REASON reason, EventConstants.ACTIVITY activity,
                                                          RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent,
                                                          SourceObject sourceObject) throws Exception {
        if (IctService.REASON.JOB_RUN.equals(reason)) {
            Object source = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (source instanceof VirtualMachine vm && vm.isReplica()) {
                alerter.l7warn(ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent),
                        "services.ict.source.is.replica", vm.getName());
            }
        }
        return merge(response, neutral());
    }
}
