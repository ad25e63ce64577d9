/*
 * Decides for a Nutanix job whether ICT may run on one source object by running a fixed list of
 * checks for the job type and merging their results into one response. Backup jobs update the
 * source item mapping, then check the backup and unsupported protection. Recovery jobs, and tape
 * recovery jobs whose backup was not moved to a repository, update the source backup object and
 * check recovery and storage. The storage check acts only on a job run. It gathers the target
 * storage containers of the source object, fails the run and raises one alarm for each
 * inaccessible container.
 */
package com.company.product.hypervisors.nutanix.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.StorageNotAvailableAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component("NutanixCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    /**
     * Returns the enum whose constants are accepted as valid types for this platform.
     */
    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return NutanixConstants.TYPE.class;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // some checks if we can run ICT for given source object on given HvType
        // !!! we can modify SourceObject !!!

        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            IctService.REASON reason = request.getReason();
            List<CheckResult> checkResultList;
            if (sourceObjectParent instanceof Job) {
                Job job = (Job) sourceObjectParent;
                switch (job.getType()) {
                    case BACKUP:
                        // Java evaluates the arguments left to right before arl builds the list,
                        // so each check sees the changes to response and sourceObject made by the
                        // checks before it.
                        checkResultList = CollectionUtils.arl(
                                // get appropriate source item mapping
                                updateSourceItem(toCheckRequest(request), response),
                                // check backup
                                checkBackup(reason, activity, response, sourceObject, sourceObjectParent),
                                // check unsupported protection
                                checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
                        );
                        break;
                    case RECOVERY_VMS:
                        checkResultList = CollectionUtils.arl(
                                // update source backup object
                                updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
                                // check recovery
                                checkRecovery(reason, activity, response, sourceObject, sourceObjectParent),
                                // check storage accessibility, etc
                                checkStorage(reason, activity, response, sourceObjectParent, sourceObject)
                        );
                        break;
                    case RECOVERY_VMS_FROM_TAPE:
                        if (job.isRecoveryTapeBackupToRepository()) {
                            // With an empty list, postprocessing receives no results, so this
                            // source object is not checked at all.
                            checkResultList = CollectionUtils.arl();
                            // savepoint was moved to repository, so there is nothing to check
                        } else {
                            checkResultList = CollectionUtils.arl(
                                    // update source backup object
                                    updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
                                    // check recovery
                                    checkRecovery(reason, activity, response, sourceObject, sourceObjectParent),
                                    // check storage accessibility, etc
                                    checkStorage(reason, activity, response, sourceObjectParent, sourceObject)
                            );
                        }
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }
            } else if (sourceObjectParent instanceof SiteRecoveryAction) {
                SiteRecoveryAction action = (SiteRecoveryAction) sourceObjectParent;
                switch (action.getType()) {
                    default:
                        throw new FeatureNotSupportedException("Not support action type: " + action.getType());
                }
            } else {
                throw new FeatureNotSupportedException();
            }
            // The individual run and retry results are merged into the response that is returned.
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {
            // Every failure, including unsupported job or action types, reaches the caller as
            // IctServiceException.
            throw new IctServiceException(t);
        }
    }

    /**
     * Returns NEUTRAL for both run and retry unless all of these hold: the reason is JOB_RUN, the
     * run value is still NEUTRAL, the source item exists in inventory, and at least one target
     * storage container is inaccessible; then run is FAIL. For example, an accessible target
     * storage plus one disk mapped to an inaccessible container gives one alarm and FAIL.
     */
    private CheckResult checkStorage(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

        // The response's run value reflects the earlier checks in the same list, so a run already
        // decided by them skips this check.
        if (IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
            Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (sourceItem != null) {
                Set<StorageContainer> storageSet = collectTargetStorageContainers(sourceObject);
                Map<String, StorageContainer> inaccessibleStorageMap = new HashMap<>();
                Job job = ictOperationUtilityService.getJob(sourceObjectParent);
                for (StorageContainer storageContainer : storageSet) {
                    if (isInaccessible(storageContainer)) {
                        // The map is keyed by vid, so each inaccessible container raises one alarm
                        // even if several objects resolve to it.
                        inaccessibleStorageMap.put(InventoryTypeService.toVid(storageContainer), storageContainer);
                    }
                }
                if (inaccessibleStorageMap.size() > 0) {
                    run = RunIctOnSourceObjectResponse.RUN.FAIL;
                    retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

                    CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
                    JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(activity, hvType);

                    if (inaccessibleStorageMap.size() > 0) {
                        for (StorageContainer storageContainer : inaccessibleStorageMap.values()) {
                            // whatParentIsNotAccessible supplies the details that go into the
                            // alarm for this container.
                            NotAvailableItemInfo luInfo = whatParentIsNotAccessible(storageContainer);
                            alerter.alarmError(EventConstants.SOURCE.ICT, new StorageNotAvailableAlarm(job, sourceItem, luInfo, jobTypeDescriptor));
                        }
                    }
                }
            }

        }
        return new CheckResult(run, retry);
    }

    /**
     * Collects the object's own target storage plus the target of every mapping whose source is a
     * virtual disk. Vids that are not found in inventory are skipped. Each vid that is found must
     * refer to a StorageContainer, or the cast throws.
     */
    private Set<StorageContainer> collectTargetStorageContainers(SourceObject sourceObject) {
        Set<StorageContainer> storageSet = new HashSet<>();
        String vid = sourceObject.getTargetStorageVid();
        StorageContainer targetStorage = (StorageContainer) InventoryUtils.get(gr, vid);
        if (targetStorage != null) {
            storageSet.add(targetStorage);
        }
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            String sourceVid = cm.getSourceVid();
            if (InventoryTypeService.isVirtualDisk(sourceVid)) {
                String targetVid = cm.getTargetVid();
                targetStorage = (StorageContainer) InventoryUtils.get(gr, targetVid);
                if (targetStorage != null) {
                    storageSet.add(targetStorage);
                }
            }
        }
        return storageSet;
    }

    private boolean isInaccessible(StorageContainer storage) {
        // A null container is treated as accessible.
        return storage != null && !storage.isAccessible();
    }

}
