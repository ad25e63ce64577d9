/*
 * Runs the Hyper-V checks for one source object of a job or site recovery action and folds their
 * CheckResults into a single response. doCheckSourceObjectForIct picks a fixed, ordered list of
 * checks from the parent's kind and type, then hands that list to postprocessCheckResponse. Each
 * check shares the same response object and may read or add to it. checkSourceVm compares the
 * snapshot volatile objects recorded for a VM with the snapshots Hyper-V reports, and flags any
 * that still exist. The last two overrides walk a parent chain for the highest unavailable item
 * and compare disk sizes between two VMs by controller.
 */
package com.company.product.hypervisors.hyperv.ict.operation;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.utils.CollectionUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation
    extends AbstractCollectIctChangesOperation {

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return HypervConstants.TYPE.class;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request)
        throws IctServiceException {
        // Every failure, including the FeatureNotSupportedException thrown for unhandled parent,
        // job or action types, leaves this method as an IctServiceException wrapping it.
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            IctService.REASON reason = request.getReason();
            List<CheckResult> checkResultList;
            // Each check list is built from method-call arguments, which Java evaluates left to
            // right. So the checks run in the listed order before the list exists, and each can
            // see what earlier ones put into the shared response.
            if (sourceObjectParent instanceof Job) {
                Job job = (Job)sourceObjectParent;

                switch (job.getType()) {
                    case REPLICATION:
                        // A VM source gets the per-VM checks. Any other source kind goes through
                        // updateSourceBo plus the replication and backup-replication checks.
                        if (InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                            // checkSourceVm does nothing unless the response run is still NEUTRAL.
                            // If updateSourceItem leaves the run set to anything else, the
                            // snapshot scan is skipped.
                            checkResultList = CollectionUtils.arl(
                                /* updateSourceItem - needs always to be first */
                                updateSourceItem(
                                    toCheckRequest(request), response
                                ),
                                checkSourceVm(reason, activity, response, sourceObjectParent, sourceObject),
                                checkReplication(reason, activity, response, sourceObject, job),
                                checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
                            );
                        } else {
                            checkResultList = CollectionUtils.arl(
                                updateSourceBo(
                                    job, sourceObject.getSourceVid(), activity, response
                                ),
                                checkReplication(reason, activity, response, sourceObject, job),
                                checkBackupReplication(reason, activity, response, sourceObject, job)
                            );
                        }
                        break;
                    case BACKUP:
                        checkResultList = CollectionUtils.arl(
                            /* updateSourceItem - needs always to be first */
                            updateSourceItem(
                                toCheckRequest(request), response
                            ),
                            checkSourceVm(reason, activity, response, sourceObjectParent, sourceObject),
                            checkBackup(reason, activity, response, sourceObject, job),
                            checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
                        );
                        break;
                    case RECOVERY_VMS:
                    {
                        checkResultList = CollectionUtils.arl(
                            updateSourceBo(
                                job, sourceObject.getSourceVid(), activity, response
                            ),
                            checkRecovery(reason, activity, response, sourceObject, job)
                        );
                    }
                    break;
                    // Failover and failback only refresh the source item; no further checks run.
                    case REPLICA_FAILOVER:
                    case REPLICA_FAILBACK:
                        checkResultList = CollectionUtils.arl(
                            updateSourceItem(toCheckRequest(request), response)
                        );
                        break;
                    case FLASH_BOOT:
                        checkResultList = CollectionUtils.arl(
                            updateSourceBo(
                                job, sourceObject.getSourceVid(), activity, response
                            ),
                            checkFlashBoot(reason, activity, response, sourceObject, job)
                        );
                        break;
                    case RECOVERY_VMS_FROM_TAPE:
                        // Tape recovery into a repository runs no checks, so
                        // postprocessCheckResponse receives an empty list.
                        if (job.isRecoveryTapeBackupToRepository()) {
                            checkResultList = CollectionUtils.arl(new CheckResult[0]);
                        } else {
                            checkResultList = CollectionUtils.arl(
                                updateSourceBo(
                                    job, sourceObject.getSourceVid(), activity, response
                                ),
                                checkRecovery(reason, activity, response, sourceObject, job)
                            );
                        }
                        break;
                    // Any other job type is rejected and reaches the caller as an
                    // IctServiceException through the catch below.
                    default:
                        throw new FeatureNotSupportedException();
                }
            } else if (sourceObjectParent instanceof SiteRecoveryAction) {
                SiteRecoveryAction action = (SiteRecoveryAction) sourceObjectParent;

                switch (action.getType()) {
                    case HYPERV_START_VM:
                    case HYPERV_STOP_VM:
                    case HYPERV_FAILOVER:
                    case HYPERV_FAILBACK:
                        checkResultList = CollectionUtils.arl(
                            updateSourceItem(
                                toCheckRequest(request), response
                            )
                        );
                        break;

                    default:
                        throw new FeatureNotSupportedException(
                            "Not support action type: " + action.getType()
                        );
                }
            } else {
                throw new FeatureNotSupportedException();
            }

            // Reached only after a branch has assigned checkResultList, because every unsupported
            // case above throws first.
            postprocessCheckResponse(response, checkResultList);

            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Runs incremental check for just source VM.
     *
     * @param reason check reason, only job runs are checked
     * @param activity not used
     * @param response collecting checking result set
     * @param sourceObjectParent VM parent
     * @param sourceObject VM
     * @throws Exception if the check fails
     */
    private CheckResult checkSourceVm(
        IctService.REASON reason, EventConstants.ACTIVITY activity,
        RunIctOnSourceObjectResponse response,
        Identifiable sourceObjectParent,
        SourceObject sourceObject)
        throws Exception {

        // run and retry are never reassigned below, so this check always returns a neutral result.
        // Its only effects are the response flag and the warning.
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

        // Only job runs are checked, and only while the response run is still NEUTRAL.
        if (IctService.REASON.JOB_RUN.equals(reason)) {
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
                VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getSourceVid());

                Options logPrefixOptions =
                        ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
                ictOperationUtilityService.getJob(sourceObjectParent);
                ictOperationUtilityService.getHvType(sourceObjectParent);

                final int tempSnapshotCount;
                List<VolatileObjectShortInfo> voDump = new ArrayList<>();
                // If the VM lookup returns null, the count is 0, so nothing is flagged.
                if (sourceVm != null) {
                    int tempCount = 0;
                    // Requests the Hyper-V snapshot volatile objects recorded under this VM. Their
                    // object ids are matched against Hyper-V snapshot instance IDs below.
                    GetVolatileObjectsRequest request = new GetVolatileObjectsRequest()
                        .setParent(sourceVm)
                        .setParentIdentifier(sourceVm.getPluginIdentifier())
                        .setObjectTypes(CollectionUtils.<HasTypeId>arl(HypervConstants.TYPE.HYPERV_SNAPSHOT));
                    voDump = volatileObjectService.getParentVolatileObjectInfo(request);
                    if (!voDump.isEmpty()) {
                        List<String> snapshotNames = new ArrayList<>();
                        for (VolatileObjectShortInfo vo: voDump) {
                            snapshotNames.add(vo.getObjectId());
                        }

                        // Any Throwable in the Hyper-V lookup or the loops is swallowed. A failure
                        // before the count is taken leaves tempCount at 0, so no flag or warning
                        // follows.
                        try {
                            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(gr, sourceVm);

                            List<Msvm_VirtualSystemSettingData> snapshots = hypervVm.getSnapshots();
                            List<String> foundExistedSnapshots = new ArrayList<>();
                            if (snapshots != null && !snapshots.isEmpty()) {
                                for (Msvm_VirtualSystemSettingData snapshot: snapshots) {
                                    String name = snapshot.getInstanceID();
                                    // A snapshot counts only if it is both reported by Hyper-V and
                                    // recorded as a volatile object. For example, recorded ids A
                                    // and B, with Hyper-V reporting B and C, give a count of 1.
                                    if (name != null && snapshotNames.contains(name)) {
                                        foundExistedSnapshots.add(name);
                                    }
                                }
                            }

                            tempCount = foundExistedSnapshots.size();
                            // Narrows voDump to the recorded entries whose snapshot still exists,
                            // for use in the warning text.
                            List<VolatileObjectShortInfo> existedVo = new ArrayList<>();
                            for (VolatileObjectShortInfo vo: voDump) {
                                if (foundExistedSnapshots.contains(vo.getObjectId())) {
                                    existedVo.add(vo);
                                }
                            }
                            voDump = existedVo;
                        } catch(Throwable e) {
                            // do nothing
                        }
                    }

                    // tempSnapshotCount is final and assigned on both branches, so the no-VM
                    // branch yields 0.
                    tempSnapshotCount = tempCount;
                } else {
                    tempSnapshotCount = 0;
                }

                // Any surviving snapshot sets the volatile-snapshots flag on the shared response
                // and raises a warning through alerter.
                if (tempSnapshotCount > 0) {
                    response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_SNAPSHOTS_PRESENT);
                    // The message joins only the entries of voDump that were counted.
                    alerter.l7warn(logPrefixOptions,
                                   "hyperv.services.job.ict.vm.snapshots",
                                   new Object[]{StringUtils.join(voDump, "\r\n")});
                }
            }
        }

        return new CheckResult(run, retry);
    }

    /**
     * Delegates to checkLatestSavepoint with the same trailing flag values as checkFlashBoot;
     * callers pass the job as the parent.
     */
    private CheckResult checkBackupReplication(
        IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject sourceObject,
        Identifiable sourceObjectParent)
            throws Exception {
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
    }

    private CheckResult checkFlashBoot(
        IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject sourceObject,
        Job sourceObjectParent)
        throws Exception {
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
    }

    @Override
    protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item) {
        // Walks up from item, remembering the highest item whose condition is not normal. Reaching
        // a HypervHost parent whose discovery item is inaccessible records that host and stops.
        // The starting item is only checked by condition, never as a host.
        Hierarchical lastNotAccessible = null;
        // Example: an abnormal VM under an accessible, normal host under an abnormal cluster
        // yields the cluster. An inaccessible host above an abnormal VM yields the host. If every
        // visited item is normal, the result is null.
        while (item != null) {
            if (!item.getCondition().isNormal()) {
                lastNotAccessible = item;
            }

            if (item.getParent() == null) { // no parent, finish
                break;
            }
            item = item.getParent();
            if (item instanceof HypervHost) {
                if (!((HypervHost)item).getDiscoveryItem().isAccessible()) {
                    lastNotAccessible = item;
                    break; // highest item found, finish
                }
            }
        }
        // The returned info carries the chosen item's own condition, even when that item was
        // chosen because the host was inaccessible.
        return lastNotAccessible != null ? new NotAvailableItemInfo((Identifiable) lastNotAccessible, lastNotAccessible.getCondition()) : null;
    }

    @Override
    protected boolean isSourceDiskExtend(final com.company.product.services.hypervisor.interfaces.VirtualMachine sourceVm,
                                     final com.company.product.services.hypervisor.interfaces.VirtualMachine targetVM) {
        // Maps each target disk's controller to its capacity in KB. Two target disks on the same
        // controller make Collectors.toMap throw IllegalStateException.
        Map<String, Long> targetCapacityByController = ((VirtualMachine) targetVM).getVirtualDisks()
            .stream()
            .collect(Collectors.toMap(
                VirtualDisk::getController,
                VirtualDisk::getCapacityInKb)
            );

         // Returns true when some source disk is on a controller the target also has and is larger
         // than the target's disk there. For example, a 200 KB source disk against a 100 KB target
         // disk on the same controller gives true. Source disks on controllers the target lacks
         // are ignored.
         return ((VirtualMachine) sourceVm).getVirtualDisks().stream()
            .anyMatch(
                srcDisk -> targetCapacityByController.containsKey(srcDisk.getController())
                 && srcDisk.getCapacityInKb() > targetCapacityByController.get(srcDisk.getController()));
    }
}
