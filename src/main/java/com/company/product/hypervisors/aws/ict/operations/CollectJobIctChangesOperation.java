/*
 * Runs the AWS ICT check on one source object and picks the checks from the parent that owns it: a
 * job, by job type, or a site recovery action, by action type. Each branch collects CheckResult
 * values from the base class's update and savepoint checks into a list, and
 * postprocessCheckResponse folds that list into the shared response. Recovery and failover both
 * delegate to checkLatestSavepoint and differ only in its last flag. New disks found on a source
 * instance are also vetted here; a marketplace volume is always refused and reported by an alarm.
 */
package com.company.product.hypervisors.aws.ict.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.VmNewDiskNotAddedAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckRequest;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Class used to check if changes are occurred on VMs which are part of the protection process
 */
@Component(value = "AwsCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        // Names the enum that the base class treats as the valid AWS types.
        return AwsConstants.TYPE.class;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(final RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            final RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            // source object
            final SourceObject sourceObject = request.getSourceObject();
            // parent of the source object
            final Identifiable sourceObjectParent = request.getSourceObjectParent();
            // Activity
            final EventConstants.ACTIVITY activity = request.getActivity();
            final IctService.REASON reason = request.getReason();

            // Declared final and assigned exactly once in each branch; any branch that cannot
            // produce it throws instead.
            final List<CheckResult> checkResultList;
            if (sourceObjectParent instanceof final Job job) {
                switch (job.getType()) {
                    case REPLICATION:
                        // Java evaluates arguments left to right, so the source item is updated in
                        // the response before the replication check runs on that same response.
                        checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response),
                                checkReplication(reason, activity, response, sourceObject, sourceObjectParent));
                        break;
                    case BACKUP:
                        checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response),
                                checkBackup(reason, activity, response, sourceObject, sourceObjectParent));
                        break;
                    // Recovery calls updateSourceBo with the parent and the source vid instead of
                    // updateSourceItem, then checks the latest savepoint.
                    case RECOVERY_VMS:
                        checkResultList = CollectionUtils.arl(updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
                                checkRecovery(reason, activity, response, sourceObject, sourceObjectParent));
                        break;
                    // Failover only checks the latest savepoint; nothing is updated first.
                    case REPLICA_FAILOVER:
                        checkResultList = CollectionUtils.arl(checkFailover(reason, activity, response, sourceObject, sourceObjectParent));
                        break;
                    case REPLICA_FAILBACK:
                        // For failback the source vid names an AMI. If the AMI records a failover
                        // target, that target is updated instead of the source; otherwise no
                        // checks run and the list stays empty.
                        final Ami ami = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                        if (ami.getFailoverTargetVid() != null) {
                            checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequestWithVid(request, ami.getFailoverTargetVid()), response));
                        } else {
                            checkResultList = CollectionUtils.arl();
                        }
                        break;
                    case RECOVERY_VMS_FROM_TAPE:
                        // if recovery is into repository then we don't need to do ICT check on the bo
                        if (job.isRecoveryTapeBackupToRepository()) {
                            // Skipping leaves an empty list, which still flows into
                            // postprocessCheckResponse.
                            checkResultList = CollectionUtils.arl();
                        } else {
                            checkResultList = CollectionUtils.arl(updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
                                    checkRecovery(reason, activity, response, sourceObject, sourceObjectParent));
                        }
                        break;
                    default:
                        // Any other job type is rejected, and the catch below wraps the error into
                        // an IctServiceException.
                        throw new FeatureNotSupportedException();
                }
            } else if (sourceObjectParent instanceof final SiteRecoveryAction action) {
                switch (action.getType()) {
                    // Start and stop only refresh the source item, with no savepoint check.
                    case AWS_START_INSTANCE:
                    case AWS_STOP_INSTANCE:
                        checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response));
                        break;
                    case AWS_FAILOVER:
                        checkResultList = CollectionUtils.arl(checkFailover(reason, activity, response, sourceObject, sourceObjectParent));
                        break;
                    case AWS_FAILBACK:
                        // The same failback rule as for jobs applies: update the AMI's failover
                        // target if it is set, otherwise run nothing.
                        final Ami failbackAmi = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                        if (failbackAmi.getFailoverTargetVid() != null) {
                            checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequestWithVid(request, failbackAmi.getFailoverTargetVid()), response));
                        } else {
                            checkResultList = CollectionUtils.arl();
                        }
                        break;
                    default:
                        throw new FeatureNotSupportedException("Not support action type: " + action.getType());
                }
            } else {
                // A parent that is neither a Job nor a SiteRecoveryAction, including null, is
                // unsupported.
                throw new FeatureNotSupportedException();
            }
            // Runs on every supported path, even when the list is empty.
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (final Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    protected CheckResult checkRecovery(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
                                        SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
        // Passes true for all three flags; failover differs only in the last one.
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, true);
    }

    private CheckResult checkFailover(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
                                      SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
    }

    @Override
    protected boolean shouldAddNewDiskMapping(final SourceObject sourceObject, final Identifiable sourceObjectParent, final VirtualMachine sourceVm, final VmVirtualDisk vd, final EventConstants.ACTIVITY activity, final RunIctOnSourceObjectResponse response) throws Exception {
        // Only Volume disks are handled; any other disk type is rejected.
        if (!(vd instanceof Volume)) {
            throw new FeatureNotSupportedException();
        }

        // retrieve the job
        final Job job = ictOperationUtilityService.getJob(sourceObjectParent);
        final CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);

        // if this is Marketplace type of image, then skip the disk and send our own alarm
        final Volume volume = (Volume) vd;
        // Example: a volume with a marketplace id is never mapped. An alarm naming the job, the
        // volume and the instance is added to the response, and false is returned.
        if (volume.hasMarketplaceId()) {
            response.addToModification(new VmNewDiskNotAddedAlarm(job, (Volume) vd, sourceVm, eventRenderingService.describe(activity, hvType)));
            return false;
        }

        // according to the ICT configuration decide to skip or not new disk
        return !shouldSkipNewDisk();
    }

    /**
     * Builds a check request for a different instance. The source object is left null and the
     * given vid is used as the source vid, while the parent, the ignore flag, the reason and the
     * activity are copied from the request.
     */
    private CheckRequest toCheckRequestWithVid(final RunIctOnSourceObjectRequest request, final String sourceVid) {
        return new CheckRequest().setSourceObject(null)
                .setSourceVid(sourceVid)
                .setSourceObjectParent(request.getSourceObjectParent())
                .setIgnoreParentEntityStateDuringIct(request.isIgnoreParentEntityStateDuringIct())
                .setReason(request.getReason())
                .setActivity(request.getActivity());
    }
}
